import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The player-controlled unit. Every frame, update() runs a state machine keyed on super.state,
 * picks an interaction target, and fills the context action list that the two action buttons read
 * from. It also runs the magic duel and the combo bonus counters, which are shared through
 * statics.
 */
final class PlayerUnit extends Sprite {
   /**
    * This is the direction bitmask last handed to readDirection. handleInteraction tests it
    * against fixed masks to set the sign of velX and velY.
    */
   private int inputMask = 8256;
   public Sprite target;
   public Sprite previousTarget;
   public Sprite companion;
   public int pushX = -1;
   public int pushY = -1;
   public int level = 1;
   public int drainLevel;
   public boolean guarding;
   /**
    * Starts at the level-0 entry. Keep this in step with the maxHealth() lookup, which indexes the
    * same table by level.
    */
   public int health = maxHealthTable[0];
   private int hitTimer;
   private int recoverTimer;
   private int idleTimer;
   /**
    * A shared byte buffer. queueEffects reads entry 24 from it to decide whether slot 1 is queued
    * even on rows that do not enable it.
    */
   public static byte[] buffer = new byte[300];
   /**
    * Holds at most five context actions. refreshActionList writes through actionCount without a
    * bound check, so every path that fills it must stay at five entries or fewer.
    */
   public Action[] actions = new Action[5];
   public int actionCount = 0;
   /**
    * A static ten-slot log filled by queueAction. logCount is reset at the start of queueEffects,
    * and one walkTable row can add at most seven entries.
    */
   public static Action[] actionLog = new Action[10];
   public int logCount = 0;
   private int attackIndex = 0;
   private boolean paused = false;
   private boolean actionDone;
   private Sprite shadow;
   public int xpProgress = 0;
   public int xpNeeded = 100;
   private int nextState;
   private int pendingX;
   private int pendingY;
   static boolean resetFlag = false;
   public Sprite overlay;
   boolean minigameStarted;
   boolean minigameWon;
   private Sprite partner;
   Sprite spawnedEffect;
   private Sprite deathEffect;
   private int hitCount;
   private int hitWindow;
   private boolean aiming;
   private int progress;
   private int progressTarget;
   /**
    * This is fixed point with 8 fractional bits, like positions, so 3072 is 12 whole units per
    * step. The darkness check in update scales it down every frame and restores it when the
    * darkness ends.
    */
   public static int moveSpeed = 3072;
   private int queuedAction = -1;
   public boolean enraged;
   private boolean menuPending = false;
   public int exitIndex;
   /**
    * One row per stage index, with the last row used in town. Each of the seven columns enables
    * one queued effect in queueEffects. Column 4 also gates the buffer[24] override for slot 1.
    */
   private static boolean[][] walkTable = new boolean[][]{{true, true, true, true, false, false, false}, {true, true, true, true, false, false, false}, {true, false, true, true, true, false, false}, {true, false, true, false, true, false, true}, {true, false, false, false, true, true, true}, {true, false, false, false, true, true, true}};
   private int savedX;
   private int savedY;
   private static int comboCountA;
   private static int comboCountB;
   private static boolean countedFlag = false;
   static boolean bonusReady = false;
   private static int tickCounter;
   /**
    * Pose tables indexed by attackIndex, which is only ever 0 or 1. animationTableD is indexed by
    * the follow pose (0 to 2) in followTarget.
    */
   private static final int[] animationTableA = new int[]{92, 115};
   private static final int[] animationTableB = new int[]{40, 123};
   private static final int[] animationTableC = new int[]{40, 131};
   private static final int[] animationTableD = new int[]{196, 158, 204};
   /**
    * stageCode and subCode are -1 when no bonus is active. hasActiveBonus latches them from the
    * first matching target, and only resetAll puts them back to -1.
    */
   static int stageCode = -1;
   private static int subCode = -1;
   /**
    * A value above zero keeps the bonus alive regardless of target. While it is positive,
    * tickMinigame waits for Game.animator to clear instead of counting to 80.
    */
   static int lockTimer = -1;
   private static int textY;
   private static int textAlpha = 255;
   private static boolean textActive;
   private static int textFrame;
   /**
    * Indexed by level from 0 to 20. gainXp clamps level to maxHealthTable.length - 1, so this
    * table must stay at least as long as maxHealthTable.
    */
   public static final int[] maxStaminaTable = new int[]{1000, 1000, 1100, 1130, 1190, 1240, 1250, 1320, 1350, 1370, 1520, 1560, 1620, 1700, 1740, 1840, 1860, 1880, 1960, 2030, 2130};
   private static int[] maxHealthTable = new int[]{2000, 2000, 2070, 2220, 2310, 2430, 2500, 2560, 2630, 2730, 2880, 2940, 3040, 3130, 3290, 3370, 3440, 3540, 3620, 3680, 3780};
   private static boolean specialReady;
   private int comboLevel;
   private boolean skillUsed;
   private int attackCooldown;
   /**
    * Created once by loadMusic and kept for the whole run. It stays null if loading threw.
    */
   private static Player musicPlayer = null;

   /**
    * Fills actionLog with the effects this stage allows and grants any that are not yet owned.
    * While gameState is 1 or 8, only action 205 is queued. gainXp calls this on level-up.
    */
   final void queueEffects() {
      this.logCount = 0;
      if (Game.gameState != 1 && Game.gameState != 8) {
         int stage = Game.stageIndex;
         if (Game.inTown) {
            // In town the stage index is ignored and the last table row is used.
            stage = walkTable.length - 1;
         }
         for(int slot = 0; slot < walkTable[stage].length; slot++) {
            // When column 4 of the row is off but buffer[24] is positive, slot 1 is still queued.
            // This check runs before the row's own flag, so it applies even where column 1 is
            // false.
            if (!walkTable[stage][4] && buffer[24] > 0 && slot == 1) {
               this.queueAction(201, 3);
            } else if (walkTable[stage][slot]) {
               switch (slot) {
                  case 0:
                     this.queueAction(201, 0);
                     break;
                  case 1:
                     this.queueAction(201, 3);
                     break;
                  case 2:
                     this.queueAction(203, 0);
                     break;
                  case 3:
                     this.queueAction(204, 0);
                     break;
                  case 4:
                     this.queueAction(201, 10);
                     break;
                  case 5:
                     this.queueAction(203, 10);
                     break;
                  case 6:
                     this.queueAction(204, 10);
                     break;
               }
            }
         }
         return;
      }
      this.queueAction(205, 0);
   }

   /**
    * Rebuilds the context actions for the current target. A carried unit gets the three 216
    * variants. A target contributes a bitmask of allowed action ids, where bit i means id 200 + i.
    * Without a target, the inventory is listed while the game is busy.
    */
   private void refreshActionList() {
      this.actionCount = 0;
      int areaMask = 0;
      int actionType = 0;
      if (this.isCarried()) {
         for(int i = 0; i < 3; i++) {
            this.actions[this.actionCount++] = Action.find(216, i);
         }
         return;
      }

      if (this.target != null) {
         switch (this.target.kind) {
            case 1:
            case 23:
               // Kinds 1 and 23 store their mask and default action in frameData 8 and 9. Kind 9
               // stores them in 6 and 7, and kind 17 in 3 and 4.
               areaMask = this.target.frameData[8];
               actionType = this.target.frameData[9];
               break;
            case 4:
               if (this.target.isLocked()) {
                  areaMask = 32;
               }
               break;
            case 9:
               areaMask = this.target.frameData[6];
               actionType = this.target.frameData[7];
               // For kind 9, open and closed states are mutually exclusive. When open, bit 0 is
               // cleared and bit 2 kept. When closed, bit 2 is cleared and bit 0 kept. For
               // example, mask 5 becomes 4 when open and 1 when closed.
               if (this.target.isOpen()) {
                  if (hasBit(areaMask, 4)) {
                     areaMask = areaMask & -2 | 4;
                  }
               } else if (hasBit(areaMask, 1)) {
                  areaMask = areaMask & -5 | 1;
               }
               break;
            case 10: {
               int targetKind = this.target.getKind();
               if (targetKind == 8 || targetKind == 9) {
                  areaMask = 1;
               }
               actionType = 200;
               break;
            }
            case 12:
               areaMask = 2048;
               actionType = 211;
               break;
            case 17:
               if (!this.target.isFull()) {
                  areaMask = this.target.frameData[3];
                  actionType = this.target.frameData[4];
                  break;
               }
               // a full container falls through to the plain use action
            case 29:
            case 31:
               areaMask = 4096;
               break;
            case 21:
               // This uses OR rather than assignment. areaMask is still 0 at this point, so the
               // result is the same as assigning 32768.
               areaMask |= 32768;
               break;
            case 32:
               if (this.target.frameData[19] == 1) {
                  areaMask = 32;
               }
               break;
            default:
               break;
         }
         // While the game is busy, only the kinds listed here still get target actions. Any other
         // target falls through to the inventory listing below.
         if (!Game.isBusy() || this.target.kind == 9 || this.target.kind == 21 || this.target.kind == 17 || this.target.kind == 1 || this.target.kind == 4 && this.target.isLocked() || this.target.kind == 10 && (this.target.getKind() == 8 || this.target.getKind() == 9) || this.target.kind == 31 || this.target.kind == 29 || this.target.kind == 32 && this.target.frameData[19] == 1) {
            for(int i = 0; i < 16; i++) {
               if (Game.hasItem(areaMask, i)) {
                  this.addAction(i + 200);
               }
            }
            if (this.target != null) {
               // This moves the target's default action to the front so that it sits in slot 0,
               // the slot read by the primary button.
               this.removeAction(Action.find(actionType, 0));
            }
            return;
         }
      } else if (Game.gameState == 1) {
         // With no target in dialog state 1, the only action offered is 205, and the dialog is
         // flagged open.
         this.addAction(205);
         Game.dialogOpen = true;
         return;
      }

      if (Game.isBusy()) {
         for(int i = 0; i < Game.inventory.length; i++) {
            if (Game.inventory[i] != null) {
               this.actions[this.actionCount++] = Game.inventory[i];
            }
         }
      }

   }

   private void addAction(int act) {
      Action action = Action.find(act, 0);
      // Kind 29 uses variant 1 of action 212. Every other target uses variant 0.
      if (this.target != null && this.target.kind == 29 && act == 212) {
         action = Action.find(act, 1);
      }

      if (action != null) {
         this.actions[this.actionCount++] = action;
      }

   }

   // Rotates the action list so that the given action comes first.
   private void removeAction(Action action) {
      // Example: with [a,b,c] and the action at index 1, the list becomes [b,c,a]. actionCount is
      // left unchanged, and nothing happens if the action is absent.
      for(int i = 0; i < this.actionCount; i++) {
         if (this.actions[i] == action) {
            Action[] rotated = new Action[5];

            int n;
            for(n = 0; n < this.actionCount - i; n++) {
               rotated[n] = this.actions[i + n];
            }

            for(int j = 0; j < i; ++j) {
               rotated[n++] = this.actions[j];
            }

            this.actions = null;
            this.actions = rotated;
            break;
         }
      }

   }

   /**
    * Logs the action and, if its item is not owned yet, adds it and raises flag 1. A missing
    * action is silently skipped.
    */
   private void queueAction(int act, int dur) {
      Action action;
      if ((action = Action.find(act, dur)) != null) {
         actionLog[logCount++] = action;
         int id;
         if (!Game.isItemOwned(id = Game.itemIndexOf(action))) {
            Game.addItem(id);
            Game.setFlag(1);
         }
      }

   }

   /**
    * The per-frame step. The order is: restore a saved position, tick the sub-sprites, choose a
    * target, advance the animation, handle guard drain, run the timers and regen, apply the
    * darkness slowdown, then run the state machine. When restricted is true, units not facing left
    * stop before any input handling.
    */
   public final void update(boolean restricted) {
      if (this.isInteractingState()) {
         // While the unit is interacting, the position is recorded so it can be put back later in
         // mode 14.
         this.savedX = this.posX;
         this.savedY = this.posY;
      } else if (Game.gameMode == 14 && (!restricted || this.isFacingLeft()) && this.savedX > 0 && this.savedY > 0 && !Game.hasPendingOverlay && !this.enraged && super.state == 4 && super.state == 5) {
         this.posX = this.savedX;
         this.posY = this.savedY;
         this.resetState();
         this.pendingState = -1;
      }

      if (this.isInteractingState()) {
         this.savedX = this.posX;
         this.savedY = this.posY;
      } else if (Game.gameMode == 14 && (!restricted || this.isFacingLeft()) && this.savedX > 0 && this.savedY > 0 && !Game.hasPendingOverlay && super.state == 4 && super.state == 5) {
         this.posX = this.savedX;
         this.posY = this.savedY;
         this.resetState();
      }

      if (this.effectSprite != null) {
         this.effectSprite.tick();
         if (!this.effectSprite.isFinished()) {
            this.effectSprite = null;
         }
      }

      if (this.cursorSprite != null) {
         this.cursorSprite.flags |= 48;
      }

      this.updateBounds();
      this.applyFacing(this.facing);
      // previousTarget keeps last frame's choice so that callers can detect a change of target.
      this.previousTarget = this.target;
      Sprite sprite;
      if (this.isCarried()) {
         this.target = null;
         this.refreshActionList();
         sprite = null;
      } else {
         // Targets with any of the 294912 flag bits set, or dead ones, are dropped before any
         // reuse.
         if (this.target != null && (this.target.hasFlag(294912) || isDead(this.target))) {
            this.target = null;
         }

         if (this.target != null && this.target.kind == 21 && (this.target.flags & 64) != 0) {
            sprite = this.target;
         } else if (this.isAttacking()) {
            sprite = this.target;
         } else {
            Sprite best = null;
            // A solid target is kept without rescanning while it stays solid or the world is in
            // the turn or frozen states.
            if (this.target != null && (this.target.isSolid() || isPlayerTurn() || isFrozen())) {
               sprite = this.target;
            } else if (!this.isAttacking()) {
               // These are squared distances: 72900 is 270 squared and 90000 is 300 squared. Heavy
               // mode widens the pick radius.
               int bestDist = 72900;
               if (Game.isHeavy()) {
                  bestDist = 90000;
               }

               int bestPriority = 0;
               if (this.target != null && !isDead(this.target) && this.target.isMovable()) {
                  this.target.setPhase(3);
                  if (Game.canReach(this.target.bounds, Game.reachMask)) {
                     best = this.target;
                     if (this.isInRange(this.target)) {
                        bestDist = Game.distanceSq(Game.fromFixed(this.posX - best.posX), Game.fromFixed(this.posY - best.posY));
                     } else {
                        // An out-of-range current target gets a penalty. Its distance is added to
                        // the radius, so any in-range sprite of equal priority wins over it.
                        bestDist = bestDist + Game.distanceSq(Game.fromFixed(this.posX - best.posX), Game.fromFixed(this.posY - best.posY));
                     }

                     bestPriority = best.getPriority();
                  }
               }

               for(int i = 0; i < Game.spriteCount; i++) {
                  Sprite other;
                  // A kind-8 sprite on the list overrides everything and ends the scan at once.
                  if ((other = Game.sprites[i]).kind == 8) {
                     best = other;
                     break;
                  }

                  // Kind 31 is filtered on frameData[3]. With bit 2 set, it is only eligible when
                  // canPush(18) holds. With bit 1 set, it is only eligible when canPush(18) does
                  // not hold.
                  if (other.hasFlag(64) && !other.hasFlag(294912) && !isDead(other) && (other.kind != 31 || (!hasBit(other.frameData[3], 2) || this.canPush(18)) && (!hasBit(other.frameData[3], 1) || !this.canPush(18)))) {
                     other.setPhase(3);
                     if (Game.canReach(other.bounds, Game.reachMask) && this.isVisibleTo(false, this.posX, this.posY, other.posX, other.posY) && this.isInRange(other)) {
                        int otherPriority = other.getPriority();
                        int dist = Game.distanceSq(Game.fromFixed(this.posX - other.posX), Game.fromFixed(this.posY - other.posY));
                        // A higher priority always wins. At equal priority, the nearer sprite
                        // wins. A higher-priority sprite that is farther away still needs to be
                        // within the base radius, unless it is kind 21 or a target already exists.
                        if (bestPriority <= otherPriority && (bestPriority == otherPriority ? dist <= bestDist : other.kind == 21 || this.target != null || dist <= (Game.isHeavy() ? 90000 : 72900))) {
                           best = other;
                           bestDist = dist;
                           bestPriority = otherPriority;
                        }
                     }
                  }
               }

               // In heavy mode, the focus sprite is used when nothing else qualifies.
               if (Game.isHeavy() && best == null) {
                  best = Sprite.focusSprite;
               }

               this.target = best;
               this.refreshActionList();
               sprite = best;
            } else {
               sprite = this.target;
            }
         }
      }

      this.target = sprite;
      // The pointer is re-aimed only when the target changes, or when pointer mode is 1, to avoid
      // resetting it every frame.
      if (this.target != null && !this.target.hasFlag(32768) && !this.target.hasFlag(32) && this.target.isSolid() && (Game.pointerMode == 1 || Game.lastTarget != this.target)) {
         Game.lastTarget = this.target;
         Game.setPointer(3);
      }

      if (this.companion != null) {
         this.companion.update(false);
      }

      int frameTime = Game.frameTime;
      if (Game.isSlowed()) {
         // In slow motion, the animation time step is divided down. Example: a 50 ms frame with
         // factor 2 advances the animation by 25.
         frameTime /= Game.slowFactor();
      }

      if (this.animation != null && (this.flags & 131072) == 0) {
         this.animation.update(frameTime);
      }

      // With flag 512 set, only the guard drain bar runs this frame. It climbs by 8 to a cap of
      // 100 while guarding and falls by 8 otherwise. The rest of update is skipped.
      if ((this.flags & 512) != 0) {
         if ((this.getKind() == 344 || this.getKind() == 548) && this.isAnimDone() && !this.guarding) {
            this.guarding = true;
            this.drainLevel = 0;
         }

         if (this.guarding) {
            this.drainLevel += 8;
            if (this.drainLevel > 100) {
               this.drainLevel = 100;
               return;
            }
         } else {
            this.drainLevel -= 8;
            if (this.drainLevel < 0) {
               Sprite.playerSprite.drainLevel = 0;
            }
         }
         return;
      }

      if (this.overlayCell != null && super.state == 26) {
         this.overlayCell.update(frameTime);
      }

      if (this.effectCell != null && (super.state == 7 || super.state == 6 || super.state == 8 || super.state == 26 || super.state == 27 || super.state == 28)) {
         this.effectCell.update(frameTime);
      }

      if (this.label != null) {
         this.label.tick();
      }

      // For kinds 344 and 548, the state machine is held until the animation ends and drainLevel
      // reaches 100. The idle animation then restarts.
      if (this.getKind() == 344 || this.getKind() == 548) {
         if (!this.isAnimDone()) {
            return;
         }

         if (!this.guarding) {
            Sprite.playerSprite.guarding = true;
         }

         if (this.drainLevel < 100) {
            return;
         }

         this.startAnim(16, -1);
      }

      if (this.attackCooldown > 0) {
         --this.attackCooldown;
      }

      this.updateOverlayFollow();
      if (restricted && !this.isFacingLeft()) {
         return;
      }

      if (Game.dialog != null && !this.hasFlag(16384)) {
         return;
      }

      if (super.attached != null && super.attached.isAnimDone()) {
         this.onAttached();
      }

      if (this.hitTimer > 0) {
         --this.hitTimer;
         if (this.hitTimer == 0) {
            this.resetState();
         }
      }

      if (this.recoverTimer > 0) {
         --this.recoverTimer;
      }

      if (this.shadow != null) {
         this.shadow.posX = this.posX;
         this.shadow.posY = this.posY;
         if (this.shadow.isAnimDone()) {
            this.shadow = null;
         }
      }

      // Health regenerates by 90 every 16th frame and is capped at maxHealth. At level 0,
      // regaining the full 2000 takes 23 steps, about 368 frames.
      if (this.health < this.maxHealth() && Game.frameCount % 16 == 0) {
         this.health += 90;
         this.health = Math.min(this.health, this.maxHealth());
      }

      boolean isDarkness = false;

      // Any kind-27 sprite in state 15 or 5 counts as darkness. State 15 also arms specialReady.
      for(int i = 0; i < Game.spriteCount; ++i) {
         if (Game.sprites[i].kind == 27 && (Game.sprites[i].state == 15 || Game.sprites[i].state == 5)) {
            if (Game.sprites[i].state == 15) {
               specialReady = true;
            }

            isDarkness = true;
            break;
         }
      }

      if (isDarkness) {
         // This compounds every frame rather than being set once. Starting from 3072, it goes to
         // 2949, then 2831, and so on. Once the speed reaches 0 in whole units, state 1 plays
         // animation 369 and, if specialReady is set, spawns the special effect and a drop.
         moveSpeed = moveSpeed * 96 / 100;
      } else {
         moveSpeed = 3072;
      }

      if (Game.gameMode == 20) {
         return;
      }

      stateSwitch:
      switch (super.state) {
         case 0:
            // State 0 is the first frame. It fills stamina and health for the current level, sets
            // the XP threshold, and moves to idle.
            super.hp = this.maxStamina();
            this.health = this.maxHealth();
            this.computeXpNeeded(this.level);
            this.idleTimer = 200;
            this.setState(1);
            break;
         case 1: {
            if (Game.fromFixed(moveSpeed) == 0) {
               this.resetState();
               this.startAnim(369, 1);
               if (specialReady) {
                  this.spawnEffect(13, this.posX, this.posY - 25600);
                  this.spawnDrop();
               }
               break;
            }

            // While paused, idle animation and walking input are skipped. The action buttons below
            // still work.
            if (!this.paused) {
               --this.idleTimer;
               if (this.idleTimer <= 0) {
                  this.startAnim(174, 1);
                  this.idleTimer = 200;
               } else if (this.isAnimDone()) {
                  this.startAnim(16, 1);
               }

               if (this.enraged) {
                  this.updateEnragedLoop();
               } else if (Game.isPressed(16350)) {
                  this.readDirection(Game.pendingDir);
                  this.setState(2);
               }
            }

            // The duel starts only against a focus sprite that is the current target, has
            // frameData[30] equal to 1, and is in state 13. The current position is saved in
            // frameData 6 and 7, and every duel exit returns the unit there.
            if ((Game.isHeld(16416) || Game.isHeld(524288)) && this.target == Sprite.focusSprite && Sprite.focusSprite != null && Sprite.focusSprite.frameData[30] == 1 && Sprite.focusSprite.state == 13) {
               // start the magic duel against the focused opponent
               Sprite duelTarget = Sprite.focusSprite;
               this.attachTo(duelTarget);
               this.partner = duelTarget;
               this.minigameStarted = true;
               this.partner.start();
               this.setState(30);
               this.hitCount = 0;
               this.progress = 50;
               this.aiming = false;
               Sprite.resetPointer();
               Sprite.clearPointer();
               this.frameData[6] = this.posX;
               this.frameData[7] = this.posY;
               Game.setPointer(7);
               this.partner.finish();
               break;
            }

            if (Game.isHeld(16416)) {
               boolean anyReleased = false;

               for(int i = 0; i < Game.sprites.length; ++i) {
                  Sprite other;
                  // Nearby kind-11 sprites in state 1, within 100 units, are turned toward the
                  // unit's rotation and pushed back at its negated velocity. frameData[7] is
                  // doubled and frameData[5] is set to 1 so the same sprite is not pushed twice.
                  if ((other = Game.sprites[i]) != null && other.kind == 11 && other.state == 1 && this.isReachable(other) && other.frameData[5] != 1 && other.frameData[5] != 2 && Game.distance(this, other) <= 100) {
                     other.frameData[4] = Sprite.rotateTowards(other.frameData[4], this.rotation);
                     other.velX = -this.velX;
                     other.velY = -this.velY;
                     other.frameData[7] <<= 1;
                     other.updateAnim();
                     other.frameData[5] = 1;
                     anyReleased = true;
                  }
               }

               if (anyReleased) {
                  this.setState(31);
                  break;
               }
            }

            boolean canAttack;
            if ((this.target != null || isFrozenWorld()) && this.actionItem != null && (Game.isHeld(16416) || Game.isHeld(524288) && Game.lockedIndex != -1 && Game.lockedIndex != Game.focusIndex)) {
               // The cooldown only gates actions 201, 203 and 204. Every other action ignores
               // attackCooldown.
               canAttack = this.attackCooldown <= 0 || this.actionItem.id != 204 && this.actionItem.id != 201 && this.actionItem.id != 203;
            } else {
               canAttack = false;
            }

            if (canAttack) {
               if (Game.isHeld(16416)) {
                  // The primary button uses slot 0 and the secondary uses slot 1. This is why
                  // removeAction rotates the default action to the front.
                  this.actionItem = Game.player.actions[0];
               } else if (Game.isHeld(524288) && Sprite.playerSprite.actions[1] != null) {
                  this.actionItem = Game.player.actions[1];
               }

               this.attachTo(this.target);
               switch (this.actionItem.id) {
                  case 200:
                     this.attackIndex = 0;
                     this.setState(7);
                     break;
                  case 201:
                  case 203:
                  case 204:
                     // If health is too low, a warning label is shown and nothing happens. With
                     // enough health, 201, 203 and 204 fall through into 205's handling with
                     // attackIndex 1.
                     if (this.health < this.actionItem.cost()) {
                        if (!textActive) {
                           this.label = FloatingText.create(this, true, Game.getString(227), 16, 3);
                        }

                        return;
                     }
                  case 205:
                     this.attackIndex = 1;
                     this.setState(6);
                     break;
                  case 202:
                     this.attackIndex = 0;
                     this.setState(6);
                     break;
                  case 209:
                     if (this.target.frameData[10] >= 0) {
                        Action.trigger(this.target, this.target.frameData[10], this.target.frameData[11]);
                     }
                     break;
                  case 211:
                     this.attackIndex = 0;
                     this.setState(7);
                     break;
                  case 212:
                     this.attackIndex = 0;
                     this.setState(7);
                     break;
                  case 215:
                     try {
                        if (Game.hasNotifier) {
                           Game.playSound(31);
                        }
                     } catch (Exception ignored) {
                     }

                     this.target.onSelect();
                     this.setState(22);
                     break;
                  default:
                     break;
               }

               // Kind 31 and kind 1 targets do not run the action here. Their effect comes from
               // the later states.
               if (this.target == null || this.target.kind != 31 && this.target.kind != 1) {
                  this.actionItem.run(this);
               }
            }
            break;
         }
         case 2:
            this.handleInteraction(2);
            break;
         case 3:
            this.handleInteraction(3);
            break;
         case 4:
            this.velX = 0;
            this.velY = 0;
            this.dragX = 0;
            this.dragY = 0;
            break;
         case 5:
            this.computeXpNeeded(this.level);
            Game.dialogLock = true;
            if (Game.introTimer == 0) {
               this.velX = 0;
               this.velY = 0;
               this.dragX = 0;
               this.dragY = 0;
               this.setState(1);
               Game.clearInput();
               if (Game.selectedItem >= 0) {
                  Game.showText(Game.getString(Game.selectedItem), (String)null);
               }
               return;
            }
            break;
         case 6:
            if (this.actionItem == null) {
               this.setState(1);
               break;
            }

            // This is an AND-assignment. A single frame without the button held clears skillUsed
            // for the rest of the action, so the charge cannot be resumed.
            this.skillUsed &= this.holdKey(16416, 200) || this.holdKey(524288, 200);
            if (this.waitTimer != -1 && !this.isAnimDone()) {
               break;
            }

            switch (this.actionItem.id) {
               case 201:
               case 203:
               case 204:
                  // Charged shots are followed by 4 frames of cooldown, counted down at the top of
                  // update.
                  this.attackCooldown = 4;
                  break;
               case 205:
                  if (!this.paused && Game.isPressed(16350)) {
                     this.clearState();
                     this.readDirection(Game.pendingDir);
                     this.setState(2);
                     break stateSwitch;
                  }
                  break;
               default:
                  break;
            }

            this.setState(7);
            break;
         case 7:
            if (this.actionItem == null) {
               this.setState(1);
               break;
            }

            // Type-10 actions can never be charged. They go through state 26's type-10 branch
            // instead.
            this.skillUsed &= this.actionItem.type != 10 && (this.holdKey(16416, 200) || this.holdKey(524288, 200));
            if (this.waitTimer != -1 && !this.isAnimDone()) {
               break;
            }

            if (this.skillUsed) {
               if (this.actionItem.id != 203 && this.actionItem.id != 204 && this.actionItem.id != 201) {
                  Game.playSound(38);
               }
            } else if (this.actionItem.id != 203 && this.actionItem.id != 204 && this.actionItem.id != 201) {
               Game.playSound(38);
               if (Game.getAnimId(Game.player.actionItem.id, Game.player.actionItem.type, Game.lastKey) == 107) {
                  Game.playSound(13);
               }
            }

            switch (this.actionItem.id) {
               case 200:
                  if (this.target != null) {
                     this.target.onHit();
                  }
                  break;
               case 201:
                  if (this.skillUsed) {
                     this.setState(26);
                     break stateSwitch;
                  }
                  Game.playSound(24);
                  break;
               case 202:
                  break stateSwitch;
               case 203:
                  if (this.skillUsed) {
                     this.setState(26);
                     break stateSwitch;
                  }
                  Game.playSound(22);
                  break;
               case 204:
                  if (this.skillUsed) {
                     this.setState(26);
                     break stateSwitch;
                  }
                  Game.playSound(23);
                  break;
               case 211:
                  if (this.target != null) {
                     this.target.onPress();
                  }
                  break;
               case 212:
                  if (this.target != null) {
                     if (this.target.kind == 31) {
                        // If the lock toggles on and a partner id is set in frameData[8], the
                        // partner's lock is released. This relies on findSprite returning a sprite
                        // for that id.
                        if (this.target.toggleLock(true) && this.target.frameData[8] > 0) {
                           Game.findSprite(this.target.frameData[8]).toggleLock(false);
                        }
                     } else if (this.target.kind == 29) {
                        this.target.onSpecialA();
                     } else if (this.target.kind == 17 && this.target.isFull()) {
                        this.target.onSpecialB();
                     } else {
                        this.target.onSpecialC();
                     }
                  }

                  this.setState(1);
                  break stateSwitch;
               default:
                  break;
            }

            this.setState(8);
            break;
         case 8: {
            if (this.actionItem == null) {
               this.setState(1);
               break;
            }

            this.tick();
            this.computeOffsets(0);
            int screenX = this.screenX + this.offsets[0];
            int screenY = this.screenY + this.offsets[1];
            switch (this.actionItem.id) {
               case 200:
                  if (this.target != null) {
                     if (!Sprite.isWorldBusy() && Game.isHeld(16416)) {
                        if (this.target != null) {
                           this.target.onUse();
                        }

                        this.setState(1);
                     } else {
                        // Clearing bits 16 and 32 (the 48 mask) shows the cursor line, which
                        // update() hides again at the start of each frame.
                        this.cursorSprite.flags &= -49;
                        int toX = (this.target.posX >> 8) - Animation.randomX(2);
                        int toY = (this.target.posY - 5120 >> 8) - Animation.randomY(2);
                        this.cursorSprite.lineTo(screenX, screenY, toX, toY);
                        // The line is white while the target is still. A moving target blends the
                        // color toward the second color by the wobble amount.
                        int color = 16777215;
                        if (this.target.velX != 0 || this.target.velY != 0) {
                           int wobble = Game.wobble(this.target.velX, this.target.velY, 10);
                           color = Sprite.blendColor(16777215, 2022655, wobble >> 8, 12);
                        }

                        this.cursorSprite.setColor(color);
                        this.attachTo(this.target);
                        this.startAnim(animationTableC[this.attackIndex], -1);
                     }
                  }
                  break;
               case 201:
               case 204:
               case 205:
                  // actionDone makes the projectile fire once per release. handleKey states 8, 27
                  // and 28 reset it.
                  if (!this.actionDone) {
                     this.actionDone = true;
                     int[] mapCoords = Sprite.screenToMap(screenX, screenY);
                     if (this.actionItem.type == 10) {
                        if (this.actionItem.isReady()) {
                           int angle = this.target != null ? Sprite.distanceTo(mapCoords[0], mapCoords[1], this.target) : this.rotation;
                           this.actionItem.fire(mapCoords[0], mapCoords[1], angle, 1, this.offsets[0], this.offsets[1]);
                           // A ready type-10 action fires a spread of three: straight, and one on
                           // each side, offset by a random amount up to 15.
                           this.actionItem.fire(mapCoords[0], mapCoords[1], angle - Game.randomRange(15), 1, this.offsets[0], this.offsets[1]);
                           this.actionItem.fire(mapCoords[0], mapCoords[1], angle + Game.randomRange(15), 1, this.offsets[0], this.offsets[1]);
                        } else if (this.actionItem.id == 204) {
                           this.actionItem.fire(mapCoords[0], mapCoords[1], this.target != null ? Sprite.distanceTo(mapCoords[0], mapCoords[1], this.target) : this.rotation, 1, this.offsets[0], this.offsets[1]);
                        }
                     } else {
                        this.actionItem.fireAt(mapCoords[0], mapCoords[1], this.target != null ? Sprite.distanceTo(mapCoords[0], mapCoords[1], this.target) : this.rotation, 1, this.offsets[0], this.offsets[1]);
                        this.clearState();
                     }

                     // The health cost is paid after firing. drainHealth skips it during a flash
                     // and never lets health go below 0.
                     this.drainHealth(this.actionItem.cost());
                  }

                  if (!this.isAnimDone() && this.waitTimer != -1) {
                     break;
                  }

                  this.setState(1);
                  break;
               case 203: {
                  int actionType = this.actionItem.type;
                  this.placeItemAtFeet();
                  if (this.isAnimDone() || this.waitTimer == -1) {
                     this.setState(1);
                  }
                  break;
               }
               case 211:
                  if (this.target != null) {
                     if (Sprite.isFrozen()) {
                        this.setState(1);
                        if (this.target.kind == 1) {
                           if (Game.hasItem(this.target.frameData[8], 11)) {
                              Game.select(this.target.frameData[7]);
                              if (Game.isUnlocked(this.target.frameData[7])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }
                        } else if (this.target.kind == 12) {
                           if (this.target.frameData[6] >= 0) {
                              Game.select(this.target.frameData[6]);
                              if (Game.isUnlocked(this.target.frameData[6])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }
                        } else if (this.target.kind == 17) {
                           if (this.target.frameData[5] >= 0) {
                              Game.select(this.target.frameData[5]);
                              if (this.target.isTimed()) {
                                 Sprite.stopTimer();
                              }

                              if (this.target.frameData[5] == 12) {
                                 Sprite.resetCounter();
                              }

                              if (Game.isUnlocked(this.target.frameData[5])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }

                           // Selecting a kind-17 target while a bonus stage is latched marks the
                           // bonus as ready, which hasActiveBonus needs to report true.
                           if (stageCode != -1) {
                              bonusReady = true;
                           }
                        }

                        // The target is released and dropped, so the next frame picks a fresh one.
                        this.target.release();
                        this.target = null;
                     } else {
                        this.cursorSprite.markDirty(48);
                        int toX = (this.target.posX >> 8) - Animation.randomX(2);
                        int toY = (this.target.posY - 5120 >> 8) - Animation.randomY(2);
                        this.cursorSprite.lineTo(screenX, screenY, toX, toY);
                        this.attachTo(this.target);
                        this.startAnim(animationTableC[this.attackIndex], -1);
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 9:
         case 21:
         case 25:
            // States 9, 21 and 25 walk toward pushX/pushY. On arrival, state 21 warps and enters
            // state 18 after an animation, state 25 warps and enters rage, and state 9 just goes
            // idle.
            if (this.reachedDestination(this.pushX, this.pushY, moveSpeed)) {
               this.velX = 0;
               this.velY = 0;
               this.dragX = 0;
               this.dragY = 0;
               if (super.state == 21) {
                  this.warpTo(super.target.posX, super.target.posY);
                  this.setStateDelayed(226 + this.facing, 18);
               } else if (super.state == 25) {
                  this.warpTo(super.target.posX, super.target.posY);
                  this.setStateDelayed(393 + this.facing, 1);
                  this.enraged = true;
                  Game.playSound(35);
               } else {
                  this.setState(1);
               }

               // This clears bit 65536 once the unit has arrived.
               this.flags &= -65537;
               if (Game.animator != null) {
                  Game.animator.reset();
               }
            }
            break;
         case 10:
            this.advance(false);
            if (this.isAnimDone()) {
               Game.clearInput();
               this.dragX = 0;
               this.velX = 0;
               this.dragY = 0;
               this.velY = 0;
               this.setState(1);
               if (this.exitIndex >= 0) {
                  if (Game.dialog != null) {
                     Game.dialog.close();
                     Cell.release();
                     Game.dialog = null;
                  }

                  // When an exit index is set, any open dialog is closed and released before the
                  // exit dialog opens. This keeps only one dialog alive at a time.
                  Game.dialog = new Cell();
                  Game.dialog.begin(null, Game.dialogSlots[1], false, this.exitIndex, this.exitIndex, 0);
               }
            }
            break;
         case 13:
            if (this.waitTimer == -1) {
               this.startAnim2(this.getKind(), 1);
            }

            if (this.isAnimDone()) {
               this.setState(14);
            }
            break;
         case 14:
            this.resetState();
            Game.setGameState(18);
            break;
         case 15:
         case 16:
            if (this.waitTimer != -1 && !this.isAnimDone()) {
               this.advance(true);
               break;
            }

            this.velX = 0;
            this.velY = 0;
            this.setState(1);
            break;
         case 17:
            if (this.waitTimer == -1 || this.isAnimDone()) {
               // State 17 is a hold-until-animation-ends state. setStateDelayed stores the state
               // to continue with afterwards, and this branch returns before updateAnim.
               this.setState(this.nextState);
            }
            return;
         case 18:
            this.followTarget();
            break;
         case 19:
            if (this.isAnimDone()) {
               this.resetState();
               this.posX = this.pendingX;
               this.posY = this.pendingY;
               this.setState(1);
               Game.tempFlag = true;
               Game.dialogLock = true;
            }
            break;
         case 20:
            if (this.isAnimDone()) {
               this.setState(14);
            }
            break;
         case 22:
            if (this.isAnimDone()) {
               this.setState(1);
            }
            break;
         case 23:
            if (this.deathEffect != null) {
               this.deathEffect.refresh();
               if ((this.deathEffect.flags & 32768) != 0) {
                  this.deathEffect = null;
               }
            }

            this.resetState();
            if (super.target != null) {
               super.target.computeOffsets(0);
               // While carried, the unit is pinned to the carrier's hand offset. offsets are in
               // whole units, so they are shifted into 8-bit fixed point. Example: an offset of 3
               // becomes 768.
               this.posX = super.target.posX + (super.target.offsets[0] << 8);
               this.posY = super.target.posY + (super.target.offsets[1] << 8);
               // The carried pose mirrors the carrier's frame, shifted by 252 in the animation
               // set.
               this.animation.play(super.target.animation.getFrame() + 252, 1);
               this.animation.setFrame(super.target.animation.getIndex());
               if (!this.minigameStarted && Game.isHeld(16417) && this.actionItem != null && this.actionItem.id == 216) {
                  int cost = this.actionItem.costAt(0);
                  // Each frame the button is held costs costAt(0), and the cost is only deducted
                  // when the carrier is actually reached. Once health is too low, the action
                  // switches to variant 2 and a warning is shown.
                  if (this.health >= cost) {
                     if (this.actionItem.isReachedBy(super.target)) {
                        this.health -= cost;
                     }
                     break;
                  }

                  Game.player.actionItem = this.actionItem = Action.find(216, 2);
                  this.label = FloatingText.create(this, true, Game.getString(227), 16, 3);
                  this.label.posX += Game.toFixed(30);
               }
            }
            break;
         case 26:
            if (this.actionItem == null) {
               this.setState(1);
            } else if (this.actionItem.type == 10) {
               this.clearState();
               this.setState(8);
            } else {
               if (this.target != null) {
                  int oldFacing = this.facing;
                  this.attachTo(this.target);
                  // If attachTo turned the unit, state 26 is re-entered so the charge animation
                  // restarts in the new facing.
                  if (oldFacing != this.facing) {
                     this.setState(26);
                  }
               }

               // Releasing both buttons ends the charge. A charge below 100 fires normally (state
               // 8), and 100 or more fires the burst (state 27).
               if (!this.holdKey(16416, 100) && !this.holdKey(524288, 100)) {
                  switch (this.actionItem.id) {
                     case 201:
                     case 203:
                     case 204:
                        if (this.comboLevel < 100) {
                           this.setState(8);
                        } else {
                           this.setState(27);
                        }

                        if (this.actionItem.id == 203) {
                           Game.playSound(22);
                        }

                        if (this.actionItem.id == 204) {
                           Game.playSound(23);
                        }

                        if (this.actionItem.id == 201) {
                           Game.playSound(24);
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
            break;
         case 27: {
            if (this.actionItem == null) {
               this.setState(1);
               break;
            }

            this.computeOffsets(0);
            int screenX = this.screenX + this.offsets[0];
            int screenY = this.screenY + this.offsets[1];
            switch (this.actionItem.id) {
               case 201:
               case 204:
                  // This fires only once the animation has produced a non-zero hand offset, so the
                  // shot does not leave from the body origin.
                  if (this.offsets[0] != 0 || this.offsets[1] != 0) {
                     int[] mapCoords = Sprite.screenToMap(screenX, screenY);
                     this.actionItem.fireAt(mapCoords[0], mapCoords[1], this.target != null ? Sprite.distanceTo(mapCoords[0], mapCoords[1], this.target) : this.rotation, 1, this.offsets[0], this.offsets[1]);
                     this.clearState();
                     this.drainHealth(this.actionItem.cost());
                  }
                  break;
               case 203:
                  this.placeItemAtFeet();
                  break;
               default:
                  break;
            }

            if (this.isAnimDone() || this.waitTimer == -1) {
               this.setState(1);
               // When a 203 burst finishes, actionDone is cleared and the item is placed a second
               // time, so a burst leaves two drops.
               if (this.actionItem.id == 203) {
                  this.actionDone = false;
                  this.placeItemAtFeet();
               }
            }
            break;
         }
         case 29:
            this.finish();
            this.computeOffsets(0);
            break;
         case 30: {
            // magic duel: both fighters circle their midpoint while the beams push against each other
            int centerX = (this.posX + Sprite.focusSprite.posX) / 2;
            int centerY = (this.posY + Sprite.focusSprite.posY) / 2;
            // In the approach frames 482 to 489, both fighters orbit their midpoint. The radius
            // eases halfway toward 90 each frame. Example: at distance 100, halfDist is 50, so the
            // radius is 50 + 20 = 70.
            if (this.animation.getFrame() >= 482 && this.animation.getFrame() < 490) {
               if (this.isAnimDone()) {
                  this.attachTo(this.partner);
                  this.startAnim(498, -1);
               } else {
                  int halfDist;
                  int radius = (halfDist = Game.distance(this, Sprite.focusSprite) / 2) + (90 - halfDist) / 2;
                  int playerAngle = Game.angleTo(this.posX - centerX, this.posY - centerY);
                  ++playerAngle;
                  this.posX = centerX + radius * Game.cosOf(playerAngle);
                  this.posY = centerY + radius * Game.sinOf(playerAngle);
                  int targetAngle = Game.angleTo(Sprite.focusSprite.posX - centerX, Sprite.focusSprite.posY - centerY);
                  ++targetAngle;
                  Sprite.focusSprite.posX = centerX + radius * Game.cosOf(targetAngle);
                  Sprite.focusSprite.posY = centerY + radius * Game.sinOf(targetAngle);
               }
            }

            if (this.animation.getFrame() >= 490 && this.animation.getFrame() < 514) {
               this.computeOffsets(0);
               int screenX = this.screenX + this.offsets[0];
               int screenY = this.screenY + this.offsets[1];
               this.cursorSprite.flags &= -49;
               // The beams count as meeting when their tips are less than 400 units apart (400
               // squared is 160000). Without a partner cursor, they never meet.
               this.minigameWon = this.partner.cursorSprite != null ? Game.distanceSq(this.partner.cursorSprite.frameData[2] - this.cursorSprite.frameData[2], this.partner.cursorSprite.frameData[3] - this.cursorSprite.frameData[3]) < 160000 : false;
               if (this.minigameWon) {
                  this.cursorSprite.frameData[10] = 0;
                  if (this.spawnedEffect == null) {
                     // The clash effect is spawned on the first frame the beams meet. That frame
                     // ends right after placing the effect.
                     this.spawnedEffect = Sprite.spawn(0, 0, 10, -1, 7, this.cursorSprite.depth + 1, -1);
                     this.spawnedEffect.startAnim2(7, 1);
                     this.spawnedEffect.screenX = (this.partner.cursorSprite.frameData[2] + this.cursorSprite.frameData[2]) / 2;
                     this.spawnedEffect.screenY = (this.partner.cursorSprite.frameData[3] + this.cursorSprite.frameData[3]) / 2;
                     this.spawnedEffect.refresh();
                     Game.effectMode = 3;
                     break;
                  }

                  new StringBuffer().append("MagicDuelEffectPos_Ratio = ").append(this.progress);
                  if (Game.effectMode == 3) {
                     Game.effectMode = -1;
                     Sprite.flash(255, 255, 0, this.depth - 1, 0);
                     this.incrementHitCount();
                  }

                  --this.hitWindow;
                  // A hit has to be pressed within the hit window. When the window expires, or the
                  // duel timer runs out, a miss is queued instead. queueHit and queueMiss set the
                  // window to -1 so each window is judged once.
                  if (this.hitWindow > 0 && Game.isHeld2(16416)) {
                     this.queueHit();
                  } else if (this.hitWindow == 0 || this.hitWindow > 0 && Game.duelTimer == 0) {
                     this.queueMiss();
                  }

                  if (this.aiming) {
                     // progress steps by 1 per frame toward the target, which is ±17 per
                     // judgement. Example: from 50, a hit moves it to 67 over 17 frames. After
                     // three judgements have been counted, the next arrival cancels the duel.
                     if (this.progress == this.progressTarget) {
                        if (this.hitCount == 3) {
                           this.cancelMinigame();
                           break;
                        }

                        this.incrementHitCount();
                        this.aiming = false;
                     } else {
                        this.progress += this.progressTarget - this.progress > 0 ? 1 : -1;
                        int halfDist;
                        int radius = (halfDist = Game.distance(this, Sprite.focusSprite) / 2) + (120 - halfDist) / 2;
                        int playerAngle = Game.angleTo(this.posX - centerX, this.posY - centerY);
                        ++playerAngle;
                        this.posX = centerX + radius * Game.cosOf(playerAngle);
                        this.posY = centerY + radius * Game.sinOf(playerAngle);
                        int targetAngle = Game.angleTo(Sprite.focusSprite.posX - centerX, Sprite.focusSprite.posY - centerY);
                        ++targetAngle;
                        Sprite.focusSprite.posX = centerX + radius * Game.cosOf(targetAngle);
                        Sprite.focusSprite.posY = centerY + radius * Game.sinOf(targetAngle);
                     }
                  }

                  this.attachTo(Sprite.focusSprite);
                  Sprite.focusSprite.attachTo(this);
                  // The pose bands are below 33, 33 to 65, and 66 or more. The opponent switches
                  // pose only in the top band.
                  if (this.progress < 33) {
                     this.startAnim(490, -1);
                     Sprite.focusSprite.startAnim(119, -1);
                  } else if (this.progress < 66) {
                     this.startAnim(498, -1);
                     Sprite.focusSprite.startAnim(119, -1);
                  } else {
                     this.startAnim(506, -1);
                     Sprite.focusSprite.startAnim(103, -1);
                  }

                  if (this.spawnedEffect.getKind() == 7 && this.spawnedEffect.isAnimDone()) {
                     this.spawnedEffect.startAnim2(8, -1);
                  }

                  // The clash point is placed progress percent of the way from this unit's hand to
                  // the partner's beam origin. Example: with progress 50, it sits halfway.
                  this.spawnedEffect.screenX = screenX + (this.partner.cursorSprite.frameData[0] - screenX) * this.progress / 100;
                  this.spawnedEffect.screenY = screenY + (this.partner.cursorSprite.frameData[1] - screenY) * this.progress / 100;
                  this.spawnedEffect.refresh();
                  Game.effectX = this.spawnedEffect.screenX;
                  Game.effectY = this.spawnedEffect.screenY - 30;
                  this.cursorSprite.lineTo(screenX, screenY, this.spawnedEffect.screenX, this.spawnedEffect.screenY);
                  if (this.spawnedEffect.getKind() == 8) {
                     // The end is only judged once the clash effect has switched to its loop (kind
                     // 8). At 100 the player wins, and at 0 or below the player loses.
                     if (this.progress >= 100) {
                        this.winMinigame();
                        break;
                     }

                     if (this.progress <= 0) {
                        this.defeatBoss();
                     }
                  }
                  break;
               }

               if (this.partner.cursorSprite == null) {
                  this.cursorSprite.frameData[9] = Game.angleTo(this.partner.screenX - screenX, this.partner.screenY - 75 - screenY);
               } else {
                  this.cursorSprite.frameData[10] = 40;
                  this.cursorSprite.frameData[9] = Game.angleTo(this.partner.cursorSprite.frameData[2] - this.cursorSprite.frameData[2], this.partner.cursorSprite.frameData[3] - this.cursorSprite.frameData[3]);
               }

               if (this.cursorSprite.frameData[11] == 0 && this.cursorSprite.frameData[12] == 0) {
                  // Zero in both fields means the beam is unstarted. This is why every duel exit
                  // writes 0 back to frameData 11 and 12.
                  this.cursorSprite.frameData[11] = Game.toFixed(screenX);
                  this.cursorSprite.frameData[12] = Game.toFixed(screenY);
               }

               // The beam tip advances 40 fixed-point steps per frame along angle frameData[9],
               // toward the partner or toward the partner's beam tip.
               this.cursorSprite.frameData[11] += Game.cosOf(this.cursorSprite.frameData[9]) * this.cursorSprite.frameData[10];
               this.cursorSprite.frameData[12] += Game.sinOf(this.cursorSprite.frameData[9]) * this.cursorSprite.frameData[10];
               this.cursorSprite.lineTo(screenX, screenY, Game.fromFixed(this.cursorSprite.frameData[11]), Game.fromFixed(this.cursorSprite.frameData[12]));
            }
            break;
         }
         case 31:
            if (this.isAnimDone()) {
               this.setState(1);
            }
            break;
         case 32:
            if (this.waitTimer != -1 && !this.isAnimDone()) {
               break;
            }

            this.velX = 0;
            this.velY = 0;
            this.setState(1);
            break;
         case 1000:
            this.finish();
            // State 1000 deals 30 damage every frame. After 26 frames, the counter in frameData[5]
            // resets and the unit moves to 1001 with animation 431.
            this.applyDamage(30);
            this.resetState();
            this.startAnim(385, 1);
            ++this.frameData[5];
            if (this.frameData[5] > 25) {
               this.frameData[5] = 0;
               this.setState(1001);
               this.startAnim(431, 1);
               Game.effectMode = 6;
               this.queuedAction = -1;
            }
            break;
         case 1001:
            if (this.isAnimDone()) {
               this.setState(1);
            }
            break;
         default:
            break;
      }

      this.updateAnim();
      // While a bonus is active, its timeout is advanced once per frame.
      if (this.hasActiveBonus()) {
         this.tickMinigame();
      }
   }

   // Stretches the pointer overlay from the hand to its fixed point or to the tracked sprite.
   private void updateOverlayFollow() {
      // frameData[5] selects the mode. 0 means a fixed point in frameData 6 and 7. 1 means the
      // sprite whose id is in frameData[6], and if that sprite is gone the line ends at 0,0. Small
      // random jitter is subtracted from the end point.
      if (this.overlay != null) {
         this.computeOffsets(0);
         int fromX = this.screenX + this.offsets[0];
         int fromY = this.screenY + this.offsets[1];
         int toX = 0;
         int toY = 0;
         if (this.overlay.frameData[5] == 0) {
            toX = this.overlay.frameData[6] - Animation.randomX(2);
            toY = this.overlay.frameData[7] - Animation.randomY(2);
         } else {
            Sprite tracked;
            if ((tracked = Game.findSprite(this.overlay.frameData[6])) != null) {
               tracked.computeOffsets(0);
               toX = (tracked.posX >> 8) + tracked.offsets[0] - Animation.randomX(2);
               toY = (tracked.posY >> 8) + tracked.offsets[1] - Animation.randomY(2);
            }
         }

         this.overlay.lineTo(fromX, fromY, toX, toY);
      }
   }

   /**
    * Rage loop: the unit sits on its anchor and waits for one of two directions. Each direction
    * jumps to the exit point stored in the anchor's frameData 5 or 6.
    */
   private void updateEnragedLoop() {
      Game.dialogLock = true;
      this.resetState();
      this.posX = super.target.posX;
      this.posY = super.target.posY;
      if (Game.isHeld(4112)) {
         Game.clearInput();
         this.moveToPoint(Game.getAction(super.target.frameData[5]));
      } else if (Game.isHeld(8256)) {
         Game.clearInput();
         this.moveToPoint(Game.getAction(super.target.frameData[6]));
      }

   }

   public static boolean isSpecialState() {
      return tickCounter > 0 && subCode >= 0;
   }

   /**
    * The bonus resets after 80 ticks, or, while lockTimer is positive, as soon as the animator is
    * gone.
    */
   private void tickMinigame() {
      ++tickCounter;
      boolean shouldReset;
      if (lockTimer > 0) {
         shouldReset = Game.animator == null;
      } else {
         shouldReset = tickCounter > 80;
      }

      if (shouldReset) {
         resetAll();
      }

   }

   /**
    * Returns all bonus statics to their idle values. Run it before another bonus can latch a new
    * stageCode.
    */
   public static void resetAll() {
      stageCode = -1;
      subCode = -1;
      tickCounter = 0;
      Game.resetFlags();
      bonusReady = false;
      countedFlag = false;
      Game.bonusTarget = null;
      lockTimer = -1;
   }

   private boolean hasActiveBonus() {
      if (lockTimer > 0) {
         return true;
      } else {
         boolean specialTarget = this.target != null && this.target.kind == 17;
         if (specialTarget) {
            if (stageCode == -1) {
               stageCode = this.target.frameData[16];
            }

            if (subCode == -1) {
               subCode = this.target.frameData[15];
            }

            // Each bonus stage is counted at most once in comboCountA or comboCountB. countedFlag
            // blocks further counting until resetAll.
            if (subCode == 19 && !countedFlag) {
               ++comboCountA;
               countedFlag = true;
            } else if (subCode == 20 && !countedFlag) {
               ++comboCountB;
               countedFlag = true;
            }
         }

         if (bonusReady && stageCode != -1) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static int getComboStep() {
      // Returns a step from 1 to 4 that wraps instead of returning 0. Example: a count of 4 gives
      // 4, 5 gives 1, and 8 gives 4.
      if (subCode == 19) {
         return comboCountA % 4 == 0 ? 4 : comboCountA % 4;
      } else {
         return comboCountB % 4 == 0 ? 4 : comboCountB % 4;
      }
   }

   /**
    * Called when the unit enters a state, to start that state's animation and effect cells. Keys
    * match the state numbers used in update.
    */
   public final void handleKey(int key) {
      switch (key) {
         case 1:
            this.startAnim(24, -1);
            this.pendingState = -1;
            resetFlag = false;
            return;
         case 2:
            this.startAnim(8, -1);
            return;
         case 3:
            this.startAnim(0, -1);
            return;
         case 5:
            this.startAnim(8, -1);
            return;
         case 6: {
            this.skillUsed = true;
            int cellIdx = this.actionItem.cellSet();
            // The effect frame is offset by facing. Skipping it or using a negative index plays an
            // empty cell with -1, -1.
            int frameIdx = this.actionItem.castFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, 1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(animationTableA[this.attackIndex], 1);
            // The first animation frame is advanced right away so the cast pose shows on the entry
            // frame.
            if (this.animation != null && (this.flags & 131072) == 0) {
               this.animation.update(Game.frameTime);
               return;
            }
            break;
         }
         case 7: {
            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.swingFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, 1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(animationTableB[this.attackIndex], 1);
            if (this.animation != null && (this.flags & 131072) == 0) {
               this.animation.update(Game.frameTime);
               return;
            }
            break;
         }
         case 8: {
            this.actionDone = false;
            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.releaseFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, 1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(animationTableC[this.attackIndex], 1);
            return;
         }
         case 9:
         case 21:
         case 25:
            this.startAnim(8, -1);
            return;
         case 10:
            this.startAnim(8, 1);
            return;
         case 11:
            this.startAnim(81, -1);
            return;
         case 12:
            this.startAnim(57, 1);
            return;
         case 13:
            this.startAnim(65, 1);
            return;
         case 14:
            this.startAnim(73, 1);
            return;
         case 15:
            this.startAnim(49, 1);
            return;
         case 16:
            this.startAnim(145, 1);
            return;
         case 18:
            this.startAnim(animationTableD[0], 1);
            return;
         case 19:
         case 20:
            this.startAnim(166, 1);
            return;
         case 22:
            this.startAnim2(242, 1);
            return;
         case 26: {
            // Starting a charge always resets comboLevel to 0, so the gauge restarts from empty.
            this.comboLevel = 0;
            int effectCellIdx = this.actionItem.chargeCellSet();
            int effectFrameIdx = this.actionItem.chargeEffectFrame(0);
            if (effectCellIdx >= 0 && effectFrameIdx >= 0) {
               this.overlayCell.begin(Game.cells[effectCellIdx]);
               this.overlayCell.play(effectFrameIdx, -1);
            }

            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.chargeFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, -1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(415, -1);
            return;
         }
         case 27: {
            this.actionDone = false;
            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.burstFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, 1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(423, 1);
            return;
         }
         case 28: {
            this.actionDone = false;
            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.finishFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, 1);
            } else {
               this.effectCell.play(-1, -1);
            }

            this.startAnim(131, 1);
            return;
         }
         case 29:
            this.label = FloatingText.create(this, true, Game.getString(297), 16, 3);
            this.startAnim2(48, 1);
            return;
         case 30:
            this.startAnim(482, 1);
            return;
         case 31:
            this.startAnim(523, 1);
            break;
         default:
            break;
      }

   }

   /**
    * Axis presses set the horizontal and vertical facings. The diagonal checks run last so they
    * override the axis result. Facing runs 0 to 7, stepping by 45 degrees.
    */
   private void readDirection(int dirMask) {
      this.inputMask = dirMask;
      if (Game.isPressed(1028)) {
         this.facing = 2;
      } else if (Game.isPressed(2304)) {
         this.facing = 6;
      }

      if (Game.isPressed(4112)) {
         this.facing = 4;
      } else if (Game.isPressed(8256)) {
         this.facing = 0;
      }

      if (Game.isPressed(2) || Game.isPressed(1028) && Game.isPressed(4112)) {
         this.facing = 3;
      } else if (Game.isPressed(8) || Game.isPressed(1028) && Game.isPressed(8256)) {
         this.facing = 1;
      } else if (Game.isPressed(128) || Game.isPressed(2304) && Game.isPressed(4112)) {
         this.facing = 5;
      } else if (Game.isPressed(512) || Game.isPressed(2304) && Game.isPressed(8256)) {
         this.facing = 7;
      }

   }

   /**
    * Walking for states 2 and 3. Without movement input, or with moveSpeed at 0, the unit stops
    * and goes idle.
    */
   private void handleInteraction(int state) {
      if (Game.isPressed(16350) && moveSpeed != 0) {
         this.readDirection(Game.pendingDir);
         Game.tempFlag = true;
         switch (state) {
            case 2:
            case 3:
               // State 3 moves at a fixed 1792. Guarding cuts speed to 70 percent, and a pending
               // overlay forces 5760. Example: 3072 while guarding becomes 2150.
               int speed = 1792;
               if (state == 2) {
                  speed = moveSpeed;
               }

               if (this.guarding) {
                  speed = speed * 7 / 10;
               }

               if (Game.hasPendingOverlay) {
                  speed = 5760;
               }

               if (Game.fromFixed(speed) == 0) {
                  this.setState(1);
                  return;
               }

               if ((this.inputMask & 4242) != 0) {
                  this.velX = -speed;
               } else if ((this.inputMask & 8776) != 0) {
                  this.velX = speed;
               } else {
                  this.velX = 0;
               }

               if ((this.inputMask & 1038) != 0) {
                  this.velY = -speed;
               } else if ((this.inputMask & 2944) != 0) {
                  this.velY = speed;
               } else {
                  this.velY = 0;
               }

               if (this.velX != 0 && this.velY != 0) {
                  // Diagonal movement is scaled by sinOf(32), which is an eighth of the 256-step
                  // circle used elsewhere, so diagonal speed matches axis speed. The shift by 8
                  // first keeps the product in range.
                  this.velX = (this.velX >> 8) * Game.sinOf(32);
                  this.velY = (this.velY >> 8) * Game.sinOf(32);
               }

               if (!Game.hasPendingOverlay) {
                  this.advance(true);
                  this.setRunning(this.hitTimer > 0);
               }

               if (state == 2) {
                  this.startAnim(8, -1);
               } else {
                  this.startAnim(0, -1);
               }
               break;
            default:
               break;
         }
      } else {
         this.velX = 0;
         this.velY = 0;
         this.dragX = 0;
         this.dragY = 0;
         this.setState(1);
      }

   }

   /**
    * Nudges the unit 512 (2 whole units) in the pending direction. The existing velocity is saved
    * and restored afterwards.
    */
   public final void stepForward() {
      int dx = this.velX;
      int dy = this.velY;
      this.resetState();
      switch (this.pendingState) {
         case 0:
            this.velX = 512;
            break;
         case 2:
            this.velY = -512;
            break;
         case 4:
            this.velX = -512;
            break;
         case 6:
            this.velY = 512;
      }

      if (this.pendingState != -1) {
         this.moveStep();
         this.posX += this.velX;
         this.posY += this.velY;
      }

      this.velX = dx;
      this.velY = dy;
   }

   /**
    * Places the item once per action. Without a target, it walks the placement point outward along
    * the rotation in steps of 12 until it finds an unblocked 30-unit tile, for at most 10 steps.
    * Then it steps back once.
    */
   private void placeItemAtFeet() {
      if (!this.actionDone) {
         int x = this.posX;
         int y = this.posY;
         if (this.target == null) {
            for(int i = 0; i < 10; ++i) {
               if (!Sprite.isBlocked((x >> 8) / 30, (y >> 8) / 30)) {
                  x -= Game.cosOf(super.rotation) * 12;
                  y -= Game.sinOf(super.rotation) * 12;
                  break;
               }

               x += Game.cosOf(super.rotation) * 12;
               y += Game.sinOf(super.rotation) * 12;
            }
         } else {
            x = this.target.posX;
            y = this.target.posY;
            if (this.target.kind == 29) {
               // Kind 29 targets get their drop placed 25 whole units lower.
               y += Game.toFixed(25);
            }
         }

         this.actionItem.fireAt(x, y, 0, 1, 0, 0);
         this.clearState();
         this.actionDone = true;
         this.drainHealth(this.actionItem.cost());
      }

   }

   public final void paint(Graphics g) {
      if (this.label != null) {
         this.label.draw();
      }

      if (this.effectSprite != null && Game.gameMode == 14) {
         Game.pendingSprites[Game.pendingCount++] = this.effectSprite;
      }

      // blink while recently hit
      if (!Game.isPaintOverride && !textActive && this.hitTimer > 0 && this.hitTimer % 2 == 1 && this.hitTimer < 25) {
         return;
      }

      if (super.attached != null) {
         super.attached.posX = this.posX;
         super.attached.posY = this.bounds[1] - Game.toFixed(30);
      }

      this.tick();
      if (this.enraged && super.state == 1) {
         Game.cells[2].draw(g, 71, Game.frameCount % Game.cells[2].frameCount(71), this.screenX, this.screenY, 0);
      }

      // The palette is saved here and restored at the end, because the tints below change the
      // shared animator.
      int oldPalette = this.animation.animator.getPalette();
      if ((this.isAttacking() || this.isFollowing() || this.isCarried()) && this.hitTimer > 0 && this.hitTimer % 4 > 1 || this.recoverTimer > 0 && this.recoverTimer % 4 > 1) {
         this.animation.animator.setPalette(2);
      }

      if (Game.gameMode == 20) {
         this.animation.setPosition(this.screenX + 130, this.screenY + 15);
      } else {
         this.animation.setPosition(this.screenX, this.screenY);
      }

      // No shadow is drawn in the warp and death frame ranges, or while following or carried.
      if (!(this.animation.getFrame() >= 226 && this.animation.getFrame() <= 241 || this.animation.getFrame() >= 393 && this.animation.getFrame() < 401 || this.animation.getFrame() >= 401 && this.animation.getFrame() < 409 || this.isFollowing() || this.isCarried())) {
         this.drawShadow(g);
      }

      if (super.state == 26 && this.canDraw()) {
         this.overlayCell.setPosition(this.screenX, this.screenY);
         this.overlayCell.render();
      }

      if (this.frameData[3] >= 0) {
         this.animation.animator.setVariant(this.frameData[3]);
         if (this.frameData[2] == 0) {
            if (this.frameData[3] == 1) {
               this.animation.animator.setPalette(4);
            } else {
               this.animation.animator.setPalette(6);
            }
         }
      }

      if (Game.isFlashing) {
         this.animation.setColor(120);
      }

      // While drainLevel is above 0, only the filled part of the bar is drawn, clipped under clip
      // 10 with the guard animation. The level-up text flashes between palettes 3 and 5 instead.
      if (this.drainLevel > 0) {
         if (textActive) {
            ++textFrame;
            if (textFrame < 30) {
               drawSpecialText();
               if (Game.frameCount % 2 == 0) {
                  this.animation.animator.setPalette(3);
               } else {
                  this.animation.animator.setPalette(5);
               }
            } else {
               clearSpecialText();
            }

            this.drawRest();
         } else {
            this.animation.setColor(-1);
            Game.setClip(10);
            Game.fillBar(10, 1, this.drainLevel < 100 ? this.drainLevel : 100);
            this.animation.animator.setPalette(0);
            this.animation.render();
            Game.resetClip(10);
         }
      } else {
         if (this.frameData[3] < 0 || this.frameData[2] != 0) {
            this.animation.animator.setPalette(0);
         }

         if (Game.gameMode == 20) {
            this.animation.setPosition(this.screenX + 130, this.screenY + 15);
         }

         if (textActive) {
            ++textFrame;
            if (textFrame < 30) {
               drawSpecialText();
               if (this.frameData[2] == 9) {
                  if (Game.frameCount % 2 == 0) {
                     this.animation.animator.setPalette(8);
                  } else {
                     this.animation.animator.setPalette(9);
                  }
               } else if (Game.frameCount % 2 == 0) {
                  this.animation.animator.setPalette(3);
               } else {
                  this.animation.animator.setPalette(5);
               }
            } else {
               clearSpecialText();
            }
         }

         this.drawRest();
      }

      this.animation.animator.setVariant(-1);
      this.animation.setColor(-1);
      if ((super.state == 7 || super.state == 6 || super.state == 8 || super.state == 26 || super.state == 27 || super.state == 28) && this.canDraw()) {
         this.effectCell.setPosition(this.screenX, this.screenY);
         this.effectCell.render();
      }

      this.animation.animator.setPalette(oldPalette);
      Game.clipRect(g, Game.fromFixed(this.bounds[0]), Game.fromFixed(this.bounds[1]), Game.fromFixed(this.bounds[2]), Game.fromFixed(this.bounds[3]));
      if (super.state == 26) {
         this.drawChargeGauge(g, this.screenX, this.screenY - 60);
      }
   }

   private void drawChargeGauge(Graphics g, int x, int y) {
      if (this.comboLevel <= 0 || this.actionItem == null) {
         return;
      }

      // Exactly 100 or 200 shows the animated full-stage icon. Other values draw a clipped bar.
      boolean half = this.comboLevel == 100;
      boolean full = this.comboLevel == 200;
      if (full || half) {
         int anim = 6;
         if (half) {
            anim = 5;
         }

         Game.cells[12].draw(g, anim, Game.frameCount % Game.cells[12].frameCount(anim), x, y, 0);
         return;
      }

      boolean firstStage = this.comboLevel <= 100;
      Game.cells[12].draw(g, 2, 0, x, y, 0);
      if (!firstStage) {
         Game.cells[12].draw(g, 3, 0, x, y, 0);
      }

      if (this.comboLevel == 20) {
         Game.playSound(42);
      }

      // The bar is 64 pixels wide per 100 charge. Example: 50 shows 32 pixels, and 150 in the
      // second stage also shows 32. The full-screen viewport is restored afterwards.
      Game.setViewport(x - 32, y - 10, ((firstStage ? this.comboLevel : this.comboLevel % 100) << 6) / 100, 20);
      Game.cells[12].draw(g, firstStage ? 3 : 4, 0, x, y, 0);
      Game.setViewport(0, 0, 800, 480);
   }

   /**
    * Level-up text that rises 2 pixels and fades by 5 alpha each frame. It is drawn for 29 frames
    * before clearSpecialText resets it.
    */
   private static void drawSpecialText() {
      int oldPalette = Game.dialogSlots[2].getPalette();
      Game.dialogSlots[2].setPalette(3);
      Game.setClip(10);
      Game.fillBar(10, 1, textAlpha);
      Game.dialogSlots[2].prepare(Game.getString(350));
      int width = Font.width();
      Game.dialogSlots[2].drawString(Game.screenGraphics, Game.getString(350), Sprite.playerSprite.screenX - width / 2, Sprite.playerSprite.screenY + textY - 60, 0);
      textY -= 2;
      textAlpha -= 5;
      Game.resetClip(10);
      Game.dialogSlots[2].setPalette(oldPalette);
   }

   private static void clearSpecialText() {
      textY = 0;
      textAlpha = 255;
      textActive = false;
      textFrame = 0;
   }

   final void drawComboHud() {
      if (this.hasActiveBonus()) {
         Game.drawHud(2, 0, stageCode, 310, subCode != -1, subCode);
      }

   }

   static void incrementKillCount() {
      Game.killCount++;
   }

   final void applyDamage(int amount, Sprite source) {
      this.applyDamage(amount, source, false);
   }

   /**
    * Ignored in state 4 or while busy, which gives invincibility frames. Each hit shakes the
    * screen and adds a score, and 0 or less stamina starts the death states.
    */
   final void applyDamage(int amount, Sprite source, boolean guardedOverride) {
      if (super.state != 4 && !this.isBusyState()) {
         int damage = Sprite.damageFor(amount);
         Game.shakeTimer = 50;
         this.resetState();
         super.hp -= damage;
         Game.totalDamage += damage;
         if (super.hp > 0) {
            if (damage > 0) {
               this.hitTimer = 30;
               Game.addScore(300);
               if (this.isFacingUp()) {
                  Game.playSound(16);
               } else {
                  Game.playSound(17);
               }
            }

            // A hit during state 8 aborts a 200 aim and releases the target first.
            if (super.state == 8) {
               if (this.actionItem != null && this.actionItem.id == 200 && !Sprite.isWorldBusy() && this.target != null) {
                  this.target.onUse();
               }

               this.setState(15);
               return;
            }

            // Kind-18 sources teleport the unit to the point stored in their frameData 2 and 3
            // once the state-19 animation ends.
            if (source != null && source.kind == 18) {
               this.setState(19);
               this.pendingX = source.frameData[2];
               this.pendingY = source.frameData[3];
               return;
            }

            if ((source == null || !source.isHitting()) && (!this.isAttacking() || super.state == 26) && !this.isFollowing() && !this.isCarried() && !this.isQueued()) {
               if (source != null && source.kind == 11 && source.frameData[5] == 3) {
                  this.turnTo((128 + source.frameData[4]) % 256);
                  this.applyFacing(this.facing);
                  this.setState(16);
                  return;
               }

               if (source != null && source.kind == 99 && source.frameData[0] == 59) {
                  Sprite.playerSprite.startAnim(244, 1);
                  this.setState(32);
                  return;
               }

               this.setState(15);
               return;
            }

            // Hits from an attacking source, or while an action is queued, only give 2 frames of
            // protection instead of a flinch.
            if (source != null && source.isHitting() || this.isQueued()) {
               this.hitTimer = 2;
            }
         } else {
            this.resetState();
            if (this.isFacingUp()) {
               Game.playSound(19);
            } else {
               Game.playSound(20);
            }

            // Kind-23 sources go to state 12 without ending the game. Every other death calls
            // endGame and finishes in state 13.
            if (source != null && source.kind == 18) {
               this.setState(20);
            } else if (source != null && source.kind == 11 && source.frameData[5] == 3) {
               this.setState(13);
            }

            if (source != null && source.kind == 23) {
               this.setState(12);
               return;
            }

            Game.endGame();
            this.setState(13);
         }
      }
   }

   final void applyDamage(int amount) {
      this.applyDamage(amount, (Sprite)null, false);
   }

   final void pushBack(int force, Sprite source) {
      if (!this.isBusyState()) {
         if (source != null) {
            this.attachTo(source);
         }

         this.applyDamage(force, (Sprite)null, false);
      }
   }

   final boolean isBusyState() {
      return this.hitTimer > 0 || Game.isFlashing || Game.hasPendingOverlay || super.state == 15 || super.state == 16 || super.state == 13 || super.state == 14 || super.state == 19 || super.state == 29 || super.state == 30 || Game.busyCounter > 0 || this.isDying();
   }

   final boolean isAttacking() {
      return super.state == 6 || super.state == 7 || super.state == 26;
   }

   final boolean isInChargeState() {
      return super.state == 12 && this.isAnimDone();
   }

   final boolean isFlinching() {
      return super.state == 14;
   }

   private static boolean isFrozenWorld() {
      return Game.isBusy();
   }

   final void pause() {
      if (!this.paused) {
         this.setState(1);
      }

      this.paused = true;
   }

   final void resume() {
      this.paused = false;
   }

   final void spawnShadow() {
      this.shadow = Sprite.create(this.posX, this.posY, 2, -1, 25, this.depth - 1, -1);
   }

   /**
    * Each level adds 25 percent, with integer truncation. Level 1 needs 100, level 2 needs 125,
    * level 3 needs 156, and level 4 needs 195.
    */
   final void computeXpNeeded(int level) {
      this.xpNeeded = 100;

      for(int i = 1; i < level; ++i) {
         this.xpNeeded += this.xpNeeded * 25 / 100;
      }

   }

   final void gainXp(int base) {
      int xpGain = Sprite.xpFor(base);
      if (Game.doubleXp > 0) {
         xpGain <<= 1;
      }

      // At level 20 or above, XP is discarded. Only one level is gained per call, and any excess
      // carries over into the next threshold.
      if (this.level < 20) {
         this.xpProgress += xpGain;
         if (this.xpProgress >= this.xpNeeded) {
            ++this.level;
            if (this.level >= maxHealthTable.length) {
               this.level = maxHealthTable.length - 1;
            }

            super.hp = this.maxStamina();
            this.health = this.maxHealth();
            this.queueEffects();
            this.hitTimer = 5;
            Game.onLevelUp(1);
            Game.playSound(14);
            textActive = true;
            // This overwrites the 5 set above, so the level-up blink lasts 30 frames.
            this.hitTimer = 30;
            this.xpProgress -= this.xpNeeded;
            this.computeXpNeeded(this.level);
         }

      }
   }

   /**
    * Plays animId once in state 17, then continues in nextState.
    */
   private void setStateDelayed(int animId, int nextState) {
      this.setState(17);
      this.startAnim2(animId, 1);
      this.nextState = nextState;
   }

   final void setDestination(Sprite target, int pushX, int pushY) {
      // Ignored while already moving (state 21) or in the middle of a delay (state 17), so repeat
      // calls do not restart the walk.
      if (super.state != 21 && super.state != 17) {
         super.target = target;
         Game.player.pushX = pushX;
         Game.player.pushY = pushY;
         this.resetState();
         Game.player.setState(21);
      }

   }

   final void moveTo(int x, int y) {
      Game.playSound(35);
      this.warpTo(x, y);
      this.setStateDelayed(234 + this.facing, 1);
      this.posX = x;
      this.posY = y;
      this.resetState();
      super.target = null;
      this.depth = 20;
   }

   final boolean isTargeting(Sprite target) {
      return super.state == 18 && super.target == target;
   }

   final boolean isFollowing() {
      return super.state == 18;
   }

   /**
    * Rides the target, copying its facing and position. The pose is picked from the target's upper
    * and fast-upper flags. Action 212 queues a one-shot use that runs after the current animation.
    */
   final void followTarget() {
      this.resetState();
      this.facing = super.target.facing;
      this.posX = super.target.posX;
      this.posY = super.target.posY;
      int pose = 0;
      if (super.target.isUpper()) {
         pose = 1;
         if (super.target.isFastUpper()) {
            pose = 2;
         }
      }

      if (Game.isHeld(16416) && !this.menuPending && this.actionItem != null && this.actionItem.id == 212) {
         this.menuPending = true;
         this.actionDone = false;
         this.attackIndex = 0;
         Sprite.interactLock = false;
      }

      if (this.menuPending) {
         if (this.waitTimer == -1 || this.isAnimDone()) {
            this.menuPending = false;
            if (this.target.kind != 31) {
               this.target.onSpecialC();
               return;
            }

            if (this.target.toggleLock(true) && this.target.frameData[8] > 0) {
               Game.findSprite(this.target.frameData[8]).toggleLock(false);
            }
         }
      } else {
         this.startAnim(animationTableD[pose], -1);
      }

   }

   final void setTargetAndState(Sprite target, int pushX, int pushY) {
      if (super.state != 25 && super.state != 17) {
         super.target = target;
         Game.player.pushX = pushX;
         Game.player.pushY = pushY;
         Game.player.setState(25);
      }

   }

   private void moveToPoint(Point p) {
      this.warpTo(p.x, p.y);
      this.setStateDelayed(401 + this.facing, 9);
      this.posX = p.x;
      this.posY = p.y;
      // The exit walk point is 60 units ahead along the rotation, since sine and cosine are
      // doubled and then multiplied by 30.
      this.pushX = this.posX + (Game.cosOf(super.rotation) << 1) * 30;
      this.pushY = this.posY + (Game.sinOf(super.rotation) << 1) * 30;
      super.target = null;
      this.depth = 20;
      this.enraged = false;
      Game.playSound(35);
   }

   final void setHoldTimer(int duration) {
      this.recoverTimer = 5;
   }

   /**
    * Level must stay in the range 0 to 20, or these lookups throw.
    */
   final int maxStamina() {
      return maxStaminaTable[this.level];
   }

   final int maxHealth() {
      return maxHealthTable[this.level];
   }

   final void addStamina(int amount) {
      super.hp += amount;
      if (super.hp > this.maxStamina()) {
         super.hp = this.maxStamina();
      }

   }

   final void addHealth(int amount) {
      this.health += amount;
      if (this.health > this.maxHealth()) {
         this.health = this.maxHealth();
      }

   }

   public final void startFollow(Sprite target) {
      super.rotation = 128;
      this.facing = 4;
      super.target = target;
      this.depth = super.target.depth + 1;
      this.setState(23);
   }

   public final boolean isCarried() {
      return super.state == 23;
   }

   /**
    * This side lost the duel. It takes 200 damage, returns to the saved start point, and tells the
    * partner it won.
    */
   final void defeatBoss() {
      this.minigameStarted = false;
      this.minigameWon = false;
      int[] cursorData = this.cursorSprite.frameData;
      this.cursorSprite.frameData[12] = 0;
      cursorData[11] = 0;
      this.setState(1);
      this.applyDamage(200, (Sprite)null, false);
      Sprite.flash(255, 0, 50, this.depth - 1, 0);
      this.posX = this.frameData[6];
      this.posY = this.frameData[7];
      Game.setPointer(6);
      if (this.spawnedEffect != null) {
         this.deathEffect = Sprite.create(this.spawnedEffect.posX, this.spawnedEffect.posY, 10, -1, 9, this.cursorSprite.depth + 1, -1);
         this.spawnedEffect.release();
         this.spawnedEffect = null;
      }

      this.partner.winMinigame();
      Game.getAnimId(0, 4, 6);
      Game.effectMode = 6;
      Game.endFrame();
   }

   private void incrementHitCount() {
      this.hitWindow = 80;
      ++this.hitCount;
      Game.duelTimer = 50;
   }

   private void queueHit() {
      this.aiming = true;
      // A hit moves the progress target up by 17, and a miss moves it down by 17.
      this.progressTarget = this.progress + 17;
      Game.endFrame();
      this.hitWindow = -1;
   }

   private void queueMiss() {
      this.aiming = true;
      this.progressTarget = this.progress - 17;
      this.hitWindow = -1;
      Game.endFrame();
   }

   final void cancelMinigame() {
      this.minigameStarted = false;
      this.minigameWon = false;
      int[] cursorData = this.cursorSprite.frameData;
      this.cursorSprite.frameData[12] = 0;
      cursorData[11] = 0;
      if (this.spawnedEffect != null) {
         this.deathEffect = Sprite.create(this.spawnedEffect.posX, this.spawnedEffect.posY, 10, -1, 9, this.cursorSprite.depth + 1, -1);
         this.spawnedEffect.release();
         this.spawnedEffect = null;
      }

      this.partner.cancelMinigame();
      Game.getAnimId(0, 4, 6);
      Game.effectMode = 6;
      Sprite.flash(255, 0, 50, this.depth - 1, 0);
      this.posX = this.frameData[6];
      this.posY = this.frameData[7];
      this.setState(1);
      Game.setPointer(6);
   }

   final void winMinigame() {
      this.minigameStarted = false;
      this.minigameWon = false;
      int[] cursorData = this.cursorSprite.frameData;
      this.cursorSprite.frameData[12] = 0;
      cursorData[11] = 0;
      if (this.spawnedEffect != null) {
         this.deathEffect = Sprite.create(this.spawnedEffect.posX, this.spawnedEffect.posY, 10, -1, 9, this.cursorSprite.depth + 1, -1);
         this.spawnedEffect.release();
         this.spawnedEffect = null;
      }

      this.partner.defeatBoss();
      Game.getAnimId(0, 4, 6);
      Game.effectMode = 6;
      Sprite.flash(255, 0, 50, this.depth - 1, 0);
      this.posX = this.frameData[6];
      this.posY = this.frameData[7];
      this.setState(1);
      Game.setPointer(6);
      Game.endFrame();
   }

   final void setPointerTarget(int x, int y) {
      if (this.overlay == null) {
         this.overlay = Sprite.createMarker(0, 0, 0, 0, 16777215);
      }

      this.overlay.frameData[5] = 0;
      this.overlay.frameData[6] = x;
      this.overlay.frameData[7] = y;
      this.overlay.flags &= -49;
   }

   final void setPointerLocked(int entityId) {
      if (this.overlay == null) {
         this.overlay = Sprite.createMarker(0, 0, 0, 0, 16777215);
      }

      this.overlay.frameData[5] = 1;
      this.overlay.frameData[6] = entityId;
      this.overlay.flags &= -49;
      this.label = FloatingText.createWithFont(this, Game.dialogSlots[2], true, Game.getString(255), 20);
   }

   final void clearOverlay() {
      if (this.overlay != null) {
         this.overlay.release();
         this.overlay = null;
      }

   }

   private boolean isQueued() {
      return this.queuedAction >= 0 ? true : false;
   }

   final void changeSprite(int spriteId) {
      int oldFrame = this.animation.getFrame();
      switch (spriteId) {
         case 0:
            this.frameData[2] = 0;
            this.frameData[3] = -1;
            this.animation = new Animation(Game.cells[0], this.screenX, this.screenY);
            this.animation.play(oldFrame, -1);
            break;
         case 1:
            this.frameData[2] = 0;
            this.frameData[3] = 1;
            this.animation = new Animation(Game.cells[0], this.screenX, this.screenY);
            this.animation.play(oldFrame, -1);
            break;
         case 2:
            this.frameData[2] = 9;
            this.frameData[3] = 0;
            this.animation = new Animation(Game.cells[9], this.screenX, this.screenY);
            this.animation.play(oldFrame, -1);
            break;
         default:
            break;
      }

      this.actionSprite = Sprite.animSetFor(this.frameData[2]);
   }

   private boolean isFacingUp() {
      return this.frameData[2] == 0;
   }

   private boolean holdKey(int key, int maxHold) {
      // Each frame the key is held adds 10 to comboLevel, up to maxHold. With a max of 200, it
      // reaches 100 after 10 frames and 200 after 20. The full-charge effect starts only once per
      // level.
      if (this.comboLevel < 0) {
         this.comboLevel = 0;
      }

      if (Game.isPressed(key)) {
         this.comboLevel += 10;
         if (this.comboLevel >= maxHold) {
            this.comboLevel = maxHold;
         }

         boolean half = this.comboLevel == 100;
         boolean full = this.comboLevel == 200;
         if (full || half) {
            int cellIdx = this.actionItem.cellSet();
            int frameIdx = this.actionItem.fullChargeFrame() + this.facing;
            if (cellIdx >= 0 && frameIdx >= 0 && this.effectCell.getFrame() != frameIdx) {
               this.effectCell.begin(Game.cells[cellIdx]);
               this.effectCell.play(frameIdx, -1);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Resets the charge and clears both held buttons, so one press cannot fire twice.
    */
   public final void clearState() {
      this.comboLevel = 0;
      Game.clearHeld(16416);
      Game.clearHeld(524288);
   }

   private boolean isDying() {
      // Frames 393 to 408 are the death and exit warp animations.
      return this.animation.getFrame() >= 393 && this.animation.getFrame() < 401 || this.animation.getFrame() >= 401 && this.animation.getFrame() < 409;
   }

   final boolean isDyingVisible() {
      if (this.animation == null) {
         return false;
      } else {
         return this.isDying();
      }
   }

   private void drainHealth(int cost) {
      if (!Game.isFlashing) {
         this.health -= cost;
         if (this.health < 0) {
            this.health = 0;
         }

      }
   }

   /**
    * Clears the duel, target, text and current action. A solid target has onUse called before it
    * is dropped.
    */
   final void resetUnit() {
      this.minigameStarted = false;
      this.minigameWon = false;
      this.spawnedEffect = null;
      if (this.partner != null) {
         this.partner.cursorSprite = null;
      }

      this.partner = null;
      if (this.target != null && this.target.isSolid()) {
         this.target.onUse();
      }

      this.target = null;
      clearSpecialText();
      this.hitTimer = 0;
      this.actionItem = null;
      this.label = null;
   }

   private boolean canDraw() {
      if (Game.isPaintOverride && !this.isFacingLeft()) {
         return false;
      } else if (Game.dialog != null && !this.hasFlag(16384)) {
         return false;
      } else {
         return true;
      }
   }

   final void updateFacing() {
      super.updateFacing();
      // Skin selection: frameData[2] chooses the sprite sheet (0 or 9) and frameData[3] chooses
      // the variant (-1 or 1). The current frame is kept across the switch.
      if (this.frameData[2] == 0) {
         if (this.frameData[3] == -1) {
            this.changeSprite(0);
         } else {
            this.changeSprite(1);
         }
      } else {
         this.changeSprite(2);
      }

   }

   static void loadMusic() {
      if (musicPlayer == null) {
         try {
            Game.loadPlayer("/3");
            byte[] musicData;
            // The music bytes are decoded in place before the player is built. The resource player
            // is released only if every step succeeds.
            Animation.decode(musicData = Game.readBytes(31), Game.musicKey, 31, false);
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData), Game.musicType(0));
            musicPlayer.prefetch();
            Game.releasePlayer();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
