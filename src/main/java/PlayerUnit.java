/*
 * Runs the player-controlled unit. Each frame, update picks the best target nearby, builds the
 * list of actions the two buttons choose from, and advances a state machine covering walking,
 * attacks, charging, carrying, riding and a beam duel. paint then draws the unit with its shadow,
 * guard bar, level-up text and charge gauge. State changes are requested through performAction,
 * and enterState starts each state's animation and effect sprites. The switch in update then runs
 * that state every frame until it moves on. Stamina, energy and XP thresholds depend on xpLevel,
 * and a set of static fields carries the combo bonus across frames until resetAll clears it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the player's own state on top of Sprite. Several lines write through Game.player or
 * Sprite.player instead of this, so those must refer to this same unit.
 */
final class PlayerUnit extends Sprite {
   /**
    * This is the direction bitmask last handed to readDirection. updateWalk tests it
    * against fixed masks to set the sign of velX and velY.
    */
   private int inputMask = Game.MASK_RIGHT;
   /**
    * The sprite the current action list was built for. The scan in update chooses it each frame;
    * it is null when nothing qualifies or while the unit is carried.
    */
   public Sprite target;
   /**
    * Holds the value target had at the start of the current update, before the scan replaced it.
    */
   public Sprite previousTarget;
   /**
    * The action the buttons run. It starts as the first entry of the context action list (see
    * update) and each press takes slot 0 or 1 of that list.
    */
   Action actionItem;
   /**
    * Facing for stepForward: 0, 2, 4 or 6 moves that way; -1 stays.
    */
   private int stepFacing = -1;
   /**
    * Static flag; followTarget clears it when a use action begins.
    */
   static boolean interactLock;
   /**
    * Updated once per frame by update whenever it is set.
    */
   public Sprite walkMarker;
   /**
    * Destination for the walking states 9, 21 and 25, in the same fixed-point units as posX. It
    * starts at -1.
    */
   public int walkDestX = -1;
   public int walkDestY = -1;
   /**
    * Index into both stat tables. It starts at 1, and gainXp stops raising it at 20.
    */
   public int xpLevel = 1;
   /**
    * Guard bar from 0 to 100. The flag-512 branch of update raises it by 8 per frame while
    * guarding, absorbHit lowers it, and paint draws it whenever it is above 0.
    */
   public int drainLevel;
   /**
    * Set once a guard animation (344 or 548) has finished. While it is set, updateWalk moves at 70
    * percent speed.
    */
   public boolean guarding;
   /**
    * The sprite whose screen point a guarding player bends a beam line to; null keeps the line
    * straight. Nothing in this build sets it.
    */
   Sprite deflector;
   /**
    * Starts at the level-0 entry. Keep this in step with the maxEnergy() lookup, which indexes the
    * same table by level.
    */
   public int energy = maxEnergyTable[0];
   /**
    * Frames of hit reaction left. update counts it down and clears movement when it reaches 0.
    * While it is above 0, paint blinks the unit and isBusyState makes applyDamage ignore further
    * hits.
    */
   private int hitTimer;
   /**
    * Set by setHoldTimer and counted down each frame. While it runs, paint switches to palette 2
    * on two of every four frames.
    */
   private int recoverTimer;
   /**
    * Frames until the idle fidget animation 174 plays in state 1. It is reset to 200 after each
    * fidget.
    */
   private int idleTimer;
   /**
    * The count of each item, by item id (Game.isItemOwned, Game.addItem). queueEffects reads entry
    * 24 from it to decide whether slot 1 is queued even on rows that do not enable it.
    */
   public static byte[] itemCounts = new byte[300];
   /**
    * Action list for the current target, filled by refreshActionList. Only the first actionCount
    * entries belong to the current list; slots beyond it keep whatever an earlier fill left there.
    */
   public Action[] actions = new Action[5];
   public int actionCount = 0;
   /**
    * A static ten-slot log filled by queueAction. logCount is reset at the start of queueEffects,
    * and one stageEffectTable row can add at most seven entries.
    */
   public static Action[] actionLog = new Action[10];
   /**
    * Number of entries queueAction has written into actionLog since queueEffects last cleared it.
    */
   public int logCount = 0;
   /**
    * Picks column 0 or 1 of animation tables A, B and C for the current attack. Types 201, 203,
    * 204 and 205 use 1, and the other attack types use 0.
    */
   private int attackIndex = 0;
   /**
    * While set, state 1 skips idle timing and walking input. pause also drops the unit into state
    * 1.
    */
   private boolean paused = false;
   /**
    * False until the current release has fired. State 8 and placeItemAtFeet check it and then set
    * it. enterState 8, 27 and 28, followTarget, and the end of state 27 clear it.
    */
   private boolean actionDone;
   /**
    * Effect sprite made by spawnShadow. update pins it to the unit's position until its animation
    * ends, then drops it.
    */
   private Sprite shadow;
   /**
    * XP gathered toward the next level. gainXp carries any excess over after a level-up.
    */
   public int xpProgress = 0;
   /**
    * XP needed for the next level, recomputed by computeXpNeeded.
    */
   public int xpNeeded = 100;
   /**
    * The state that state 17 moves to once its animation ends. setStateDelayed sets it.
    */
   private int nextState;
   /**
    * Teleport point taken from params 2 and 3 of a kind-18 source in applyDamage. It is applied
    * when the state-19 animation ends.
    */
   private int pendingX;
   private int pendingY;
   /**
    * Static flag that entering state 1 clears.
    */
   static boolean resetFlag = false;
   /**
    * Line sprite drawn from the unit's hand. setPointerTarget or setPointerLocked creates it on
    * first use, and clearPointerLine destroys it.
    */
   public Sprite pointerLine;
   /**
    * True from the start of the beam duel until it is won, lost or cancelled. While it is set,
    * state 23 ignores the carry button.
    */
   boolean minigameStarted;
   /**
    * Recomputed on each frame of the beam push: true when the two beam tips are within squared
    * distance 160000.
    */
   boolean beamsMeet;
   /**
    * The duel opponent, copied from Sprite.focusSprite when the duel starts.
    */
   private Sprite partner;
   /**
    * Effect sprite at the point where the two beams push against each other. It is spawned on the
    * first frame they meet and destroyed by each of the duel's end paths.
    */
   Sprite clashEffect;
   /**
    * Burst effect left where clashEffect was. State 23 keeps it synced from its screen point until
    * its flag 32768 is set.
    */
   private Sprite clashEndEffect;
   /**
    * Number of exchanges opened in the current duel. When an exchange finishes with this at 3, the
    * duel is cancelled.
    */
   private int hitCount;
   /**
    * Frames left to press fire in the current exchange. It is -1 once the exchange has been
    * decided.
    */
   private int hitWindow;
   /**
    * True while progress moves by 1 per frame toward progressTarget.
    */
   private boolean progressMoving;
   /**
    * Duel balance, starting at 50. At 100 the duel is won and at 0 it is lost. It also sets how
    * far along the line between the beams the clash point sits.
    */
   private int progress;
   /**
    * The value progress moves toward: 17 above or below the progress at the moment the exchange
    * was decided.
    */
   private int progressTarget;
   /**
    * Walk speed in fixed point (3072 >> 8 is 12). It is static: update shrinks it while a darkness
    * sprite is active and sets it back to 3072 on any frame without one.
    */
   public static int moveSpeed = 3072;
   /**
    * isQueued treats any value of 0 or more as a queued action. State 1000 sets it back to -1.
    */
   private int queuedAction = -1;
   /**
    * Set on arrival in state 25. While it is set, state 1 runs updateEnragedLoop instead of normal
    * walking; moveToPoint clears it.
    */
   public boolean enraged;
   /**
    * True from the fire press in followTarget until the use animation ends.
    */
   private boolean usePending = false;
   /**
    * One row per stage index, with the last row used in town. Each of the seven columns enables
    * one queued effect in queueEffects. Column 4 also gates the itemCounts[24] override for slot 1.
    */
   private static boolean[][] stageEffectTable = new boolean[][]{{true, true, true, true, false, false, false}, {true, true, true, true, false, false, false}, {true, false, true, true, true, false, false}, {true, false, true, false, true, false, true}, {true, false, false, false, true, true, true}, {true, false, false, false, true, true, true}};
   /**
    * Position recorded during states 4 and 5 and restored once in game state 14. The restore only
    * happens while both saved values are above 0.
    */
   private int savedX;
   private int savedY;
   /**
    * Number of bonuses counted with subCode 19. getComboStep turns it into a step from 1 to 4.
    */
   private static int comboCountA;
   /**
    * Same as comboCountA, for bonuses with subCode 20.
    */
   private static int comboCountB;
   /**
    * Stops hasActiveBonus from counting the same bonus twice. resetAll clears it.
    */
   private static boolean countedFlag = false;
   /**
    * Set when a kind-17 pickup is collected while stageCode is set. Together with stageCode, it
    * makes hasActiveBonus return true.
    */
   static boolean bonusReady = false;
   /**
    * Number of frames tickBonus has run since the bonus became active.
    */
   private static int tickCounter;
   /**
    * Wind-up animations for state 6, indexed by attackIndex.
    */
   private static final int[] animationTableA = new int[]{92, 115};
   /**
    * Animations for state 7, indexed by attackIndex.
    */
   private static final int[] animationTableB = new int[]{40, 123};
   /**
    * Release animations for state 8, also played each frame while a type 200 or 211 beam is held.
    * Indexed by attackIndex.
    */
   private static final int[] animationTableC = new int[]{40, 131};
   /**
    * Riding poses, indexed by the pose computed in followTarget: 0 normally, 1 when the mount
    * isUpper, and 2 when it is also isFastUpper. enterState 18 uses entry 0.
    */
   private static final int[] animationTableD = new int[]{196, 158, 204};
   /**
    * Bonus code copied from the target's params[16]. A value of -1 means no bonus has been
    * captured.
    */
   static int stageCode = -1;
   /**
    * Copied from the target's params[15]. The values 19 and 20 select one of the two combo
    * counters.
    */
   private static int subCode = -1;
   /**
    * A value above zero keeps the bonus alive regardless of target. While it is positive,
    * tickBonus waits for Game.animator to clear instead of counting to 80.
    */
   static int lockTimer = -1;
   /**
    * Vertical offset of the level-up text. It drops by 2 on each drawn frame, so the text rises.
    */
   private static int textY;
   /**
    * Value passed to Game.fillBar while the level-up text is drawn. It starts at 255 and drops by
    * 5 on each drawn frame.
    */
   private static int textAlpha = 255;
   /**
    * Set by gainXp on a level-up. paint shows the text for 30 frames, and then clearSpecialText
    * clears the flag.
    */
   private static boolean textActive;
   /**
    * Number of frames the level-up text has been shown.
    */
   private static int textFrame;
   /**
    * Indexed by level from 0 to 20. gainXp clamps level to maxEnergyTable.length - 1, so this
    * table must stay at least as long as maxEnergyTable.
    */
   public static final int[] maxStaminaTable = new int[]{1000, 1000, 1100, 1130, 1190, 1240, 1250, 1320, 1350, 1370, 1520, 1560, 1620, 1700, 1740, 1840, 1860, 1880, 1960, 2030, 2130};
   /**
    * Maximum energy per level, read by maxEnergy. Its length also sets the clamp that gainXp
    * applies to xpLevel.
    */
   private static int[] maxEnergyTable = new int[]{2000, 2000, 2070, 2220, 2310, 2430, 2500, 2560, 2630, 2730, 2880, 2940, 3040, 3130, 3290, 3370, 3440, 3540, 3620, 3680, 3780};
   /**
    * Set by update when a kind-27 sprite is in state 15. State 1 then spawns a unit above the
    * player once moveSpeed has slowed to 0.
    */
   private static boolean specialReady;
   /**
    * Charge gauge. holdKey adds 10 per held frame up to its cap: 200 in states 6 and 7, 100 in
    * state 26. In state 26, a release at 100 gives the charged release.
    */
   private int chargeLevel;
   /**
    * Stays true only while the button has been held on every frame since state 6 began. State 7
    * uses it to choose a charge (state 26) over a plain release.
    */
   private boolean chargeHeld;
   /**
    * Frames before type 201, 203 or 204 can fire again. It is set to 4 after their wind-up and
    * counted down once per update.
    */
   private int attackCooldown;
   /**
    * Shared music player, created once by loadMusic.
    */
   static Player musicPlayer = null;

   /**
    * Grants the actions unlocked at the current stage. It clears logCount, then logs each enabled
    * column of the stage's row and adds that action's item to the inventory if it is not yet
    * owned. In game states 1 and 8, only action 205 variant 0 is granted. Example for stage 2, row
    * {T,F,T,T,T,F,F}: it queues 201/0, 203/0, 204/0 and 201/10. Game.stageIndex must index a valid
    * row, 0 to 5.
    */
   final void queueEffects() {
      this.logCount = 0;
      if (Game.state != 1 && Game.state != 8) {
         int stage = Game.stageIndex;
         if (Game.inTown) {
            // In town the last row is used, whatever stageIndex holds.
            stage = stageEffectTable.length - 1;
         }
         for(int slot = 0; slot < stageEffectTable[stage].length; slot++) {
            // When column 4 of the row is off but itemCounts[24] is positive, slot 1 is still queued.
            // This check runs before the row's own flag, so it applies even where column 1 is
            // false.
            if (!stageEffectTable[stage][4] && itemCounts[24] > 0 && slot == 1) {
               this.queueAction(201, 3);
            } else if (stageEffectTable[stage][slot]) {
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
      // Game states 1 and 8 grant only action 205.
      this.queueAction(205, 0);
   }

   /**
    * Rebuilds actions from the current target. While carried, the list is always the three
    * variants of 216. Otherwise, the target's kind gives a bit mask in which bit i adds action 200
    * + i; for example 2048 is bit 11 and adds 211. bringToFront then moves the kind's default
    * action to slot 0. With no target in game state 1, the list is just 205 and a dialog opens.
    * When the game is busy and the kind is not one of the allowed ones, the inventory items are
    * listed instead.
    */
   private void refreshActionList() {
      this.actionCount = 0;
      int actionMask = 0;
      int defaultAction = 0;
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
               // Kinds 1 and 23 store their mask and default action in params 8 and 9. Kind 9
               // stores them in 6 and 7, and kind 17 in 3 and 4.
               actionMask = this.target.params[8];
               defaultAction = this.target.params[9];
               break;
            case 4:
               if (this.target.isLocked()) {
                  actionMask = 32;
               }
               break;
            case 9:
               actionMask = this.target.params[6];
               defaultAction = this.target.params[7];
               if (this.target.isReady()) {
                  if (testBits(actionMask, 4)) {
                     // For a ready kind 9, when action 202 (bit value 4) is offered, 200 (bit
                     // value 1) is dropped in its favour. When the target is not ready it is the
                     // other way round, so only one of the two appears.
                     actionMask = actionMask & -2 | 4;
                  }
               } else if (testBits(actionMask, 1)) {
                  actionMask = actionMask & -5 | 1;
               }
               break;
            case 10: {
               int targetAnim = this.target.getCurrentAnimId();
               if (targetAnim == 8 || targetAnim == 9) {
                  actionMask = 1;
               }
               // Action 200 is offered only while the target plays animation 8 or 9. Otherwise the
               // mask is 0 and nothing is added.
               defaultAction = 200;
               break;
            }
            case 12:
               actionMask = 2048;
               defaultAction = 211;
               break;
            case 17:
               if (!this.target.isCarryingResource()) {
                  actionMask = this.target.params[3];
                  defaultAction = this.target.params[4];
                  break;
               }
               // a full container falls through to the plain use action
            case 29:
            case 31:
               actionMask = 4096;
               break;
            case 21:
               // This uses OR rather than assignment. actionMask is still 0 at this point, so the
               // result is the same as assigning 32768.
               actionMask |= 32768;
               break;
            case 32:
               if (this.target.params[19] == 1) {
                  actionMask = 32;
               }
               break;
            default:
               break;
         }
         // This list of kinds mirrors the switch above. While Game.isBusy, only these targets keep
         // their own actions; every other kind drops through to the inventory list below.
         if (!Game.isBusy() || this.target.kind == 9 || this.target.kind == 21 || this.target.kind == 17 || this.target.kind == 1 || this.target.kind == 4 && this.target.isLocked() || this.target.kind == 10 && (this.target.getCurrentAnimId() == 8 || this.target.getCurrentAnimId() == 9) || this.target.kind == 31 || this.target.kind == 29 || this.target.kind == 32 && this.target.params[19] == 1) {
            // Each set bit i becomes action 200 + i. The array has five slots, so a mask may set
            // at most five bits whose action is found.
            for(int i = 0; i < 16; i++) {
               if (testBits(actionMask, 1 << i)) {
                  this.addAction(i + 200);
               }
            }
            if (this.target != null) {
               // When the default action is not among the listed actions, bringToFront finds
               // nothing and the order stays as built.
               this.bringToFront(Action.find(defaultAction, 0));
            }
            return;
         }
      } else if (Game.state == 1) {
         // With no target in game state 1, the only action is 205 and the dialog flag is raised.
         this.addAction(205);
         Game.dialogOpen = true;
         return;
      }

      // Reached when there is no target, or when the target's kind is not allowed while busy. The
      // inventory fills the list, which again needs at most five non-null entries.
      if (Game.isBusy()) {
         for(int i = 0; i < Game.inventory.length; i++) {
            if (Game.inventory[i] != null) {
               this.actions[this.actionCount++] = Game.inventory[i];
            }
         }
      }

   }

   /**
    * Adds the variant-0 action of a type, except that 212 on a kind-29 target uses variant 1. A
    * type whose action is not found is skipped, so actionCount only counts real entries.
    */
   private void addAction(int actionType) {
      Action action = Action.find(actionType, 0);
      if (this.target != null && this.target.kind == 29 && actionType == 212) {
         action = Action.find(actionType, 1);
      }

      if (action != null) {
         this.actions[this.actionCount++] = action;
      }

   }

   // Rotates the action list so that the given action comes first.
   private void bringToFront(Action action) {
      // Example: [A, B, C, D] with C at index 2 becomes [C, D, A, B]. The order wraps around
      // instead of swapping two entries, and a new five-slot array replaces the old one.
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

            this.actions = rotated;
            break;
         }
      }

   }

   /**
    * Logs one action and makes sure its item is owned. When Game.isItemOwned is false for the
    * action's item index, the item is added and HUD flag 1 is raised. An unknown type and variant
    * pair does nothing. actionLog has ten slots, and only queueEffects clears logCount.
    */
   private void queueAction(int actionType, int variant) {
      Action action;
      if ((action = Action.find(actionType, variant)) != null) {
         actionLog[logCount++] = action;
         int id;
         if (!Game.isItemOwned(id = Game.itemIndexOf(action))) {
            Game.addItem(id);
            Game.setHudFlag(1);
         }
      }

   }

   /**
    * Runs one frame for the unit, and the order matters. Bounds and facing are refreshed first, so
    * the target scan sees current rectangles. The target and action list are rebuilt before any
    * state code reads actionItem. Timers, energy regeneration and the darkness slowdown come next.
    * Then the switch runs the current state, and applyVelocity and the bonus tick close the frame.
    * Several branches return early and skip everything after them, including applyVelocity.
    */
   public final void update(boolean restricted) {
      // Besides game state 14, the restore needs no pending overlay, saved coordinates above 0, a
      // unit that is not enraged, and either an unrestricted frame or a held command.
      if (this.isInteractingState()) {
         // While the unit is interacting, the position is recorded so it can be put back once
         // later in mode 14.
         this.savedX = this.posX;
         this.savedY = this.posY;
      } else if (Game.state == 14 && (!restricted || this.isHoldingCommand()) && this.savedX > 0 && this.savedY > 0 && !Game.hasPendingOverlay && !this.enraged && super.state != 4 && super.state != 5) {
         this.posX = this.savedX;
         this.posY = this.savedY;
         this.clearMovement();
         this.stepFacing = -1;
         this.savedX = 0;
      }

      // Same save-and-restore without the enraged check, so an enraged unit is put back here. If
      // the first pass already restored, savedX is 0 and this pass is skipped.
      if (this.isInteractingState()) {
         this.savedX = this.posX;
         this.savedY = this.posY;
      } else if (Game.state == 14 && (!restricted || this.isHoldingCommand()) && this.savedX > 0 && this.savedY > 0 && !Game.hasPendingOverlay && super.state != 4 && super.state != 5) {
         this.posX = this.savedX;
         this.posY = this.savedY;
         this.clearMovement();
         this.savedX = 0;
      }

      // The aura effect is dropped once it stops being visible.
      if (this.auraEffect != null) {
         this.auraEffect.update();
         if (!this.auraEffect.isVisible()) {
            this.auraEffect = null;
         }
      }

      // Sets flag bits 48 on the owner every frame. The beam and pointer code clears the same bits
      // with & -49, so they end up clear only on frames where that code runs after this line.
      if (this.owner != null) {
         this.owner.flags |= 48;
      }

      // Frame rectangles are refreshed here so the target scan and the collision checks below use
      // this frame's values.
      this.updateBounds();
      this.applyFacing(this.direction);
      this.previousTarget = this.target;
      Sprite nextTarget;
      // While carried there is no target. The list is the three 216 variants, and actionItem is
      // kept only if it is already one of them.
      if (this.isCarried()) {
         this.target = null;
         this.refreshActionList();
         if (this.actionItem == null || this.actionItem.type != 216) {
            this.actionItem = this.actions[0];
         }
         nextTarget = null;
      } else {
         // A target that has flags 294912 or that isBlocked is dropped before any other check.
         if (this.target != null && (this.target.hasFlag(294912) || isBlocked(this.target))) {
            this.target = null;
         }

         // A kind-21 target with flag 64 is kept without a rescan. So is any target while
         // attacking, so an attack never changes target partway through.
         if (this.target != null && this.target.kind == 21 && (this.target.flags & 64) != 0) {
            nextTarget = this.target;
         } else if (this.isAttacking()) {
            nextTarget = this.target;
         } else {
            Sprite best = null;
            // A lifted target is kept without rescanning while it is held, while checkTargetState
            // holds, or while the player is frozen.
            if (this.target != null && (this.target.isHolding() || checkTargetState() || isFrozen())) {
               nextTarget = this.target;
            } else if (!this.isAttacking()) {
               // Search radius as a squared distance: 72900 is 270 squared, and 90000, used when
               // Game.isHeavy, is 300 squared.
               int bestDist = 72900;
               if (Game.isHeavy()) {
                  bestDist = 90000;
               }

               int bestPriority = 0;
               // The current target seeds the search. If the unit is not roughly facing it, its
               // distance is added to the cap instead of replacing it. Example: at squared
               // distance 40000 while facing away, bestDist becomes 72900 + 40000 = 112900, so any
               // faced candidate of the same priority within that wins.
               if (this.target != null && !isBlocked(this.target) && this.target.isMovable()) {
                  this.target.updateAnimation(3);
                  if (Game.canReach(this.target.bounds, Game.reachMask)) {
                     best = this.target;
                     if (this.isRoughlyFacing(this.target)) {
                        bestDist = Game.distanceSq(Game.fromFixed(this.posX - best.posX), Game.fromFixed(this.posY - best.posY));
                     } else {
                        bestDist = bestDist + Game.distanceSq(Game.fromFixed(this.posX - best.posX), Game.fromFixed(this.posY - best.posY));
                     }

                     bestPriority = best.getPriority();
                  }
               }

               // Scans every sprite. A kind-8 sprite ends the scan at once and wins, even over a
               // higher priority found earlier.
               for(int i = 0; i < Game.spriteCount; i++) {
                  Sprite other;
                  if ((other = Game.sprites[i]).kind == 8) {
                     best = other;
                     break;
                  }

                  // Kind 31 is filtered on params[3]. With bit 2 set, it is only eligible when
                  // canPush(18) holds. With bit 1 set, it is only eligible when canPush(18) does
                  // not hold.
                  if (other.hasFlag(64) && !other.hasFlag(294912) && !isBlocked(other) && (other.kind != 31 || (!testBits(other.params[3], 2) || this.meetsCondition(18)) && (!testBits(other.params[3], 1) || !this.meetsCondition(18)))) {
                     other.updateAnimation(3);
                     // A candidate must be reachable under Game.reachMask, have a clear path from
                     // the unit, and be roughly faced.
                     if (Game.canReach(other.bounds, Game.reachMask) && this.isPathClear(false, this.posX, this.posY, other.posX, other.posY) && this.isRoughlyFacing(other)) {
                        int otherPriority = other.getPriority();
                        int dist = Game.distanceSq(Game.fromFixed(this.posX - other.posX), Game.fromFixed(this.posY - other.posY));
                        // Priority decides first, and a lower priority never wins. At equal
                        // priority the nearer sprite wins, and a tie goes to the later sprite. A
                        // higher priority wins if the sprite is kind 21, if a target already
                        // exists, or if it lies inside the radius. Example: with the best at
                        // priority 1 and distance 50000, a priority-1 sprite at 30000 replaces it,
                        // but a priority-0 sprite at 100 does not.
                        if (bestPriority <= otherPriority && (bestPriority == otherPriority ? dist <= bestDist : other.kind == 21 || this.target != null || dist <= (Game.isHeavy() ? 90000 : 72900))) {
                           best = other;
                           bestDist = dist;
                           bestPriority = otherPriority;
                        }
                     }
                  }
               }

               // If nothing was found in heavy mode, the focus sprite becomes the target.
               if (Game.isHeavy() && best == null) {
                  best = Sprite.focusSprite;
               }

               this.target = best;
               // actionItem is filled only when it is null, so a chosen action survives target
               // changes until the next button press replaces it.
               this.refreshActionList();
               if (this.actionItem == null) {
                  this.actionItem = this.actions[0];
               }
               nextTarget = best;
            } else {
               nextTarget = this.target;
            }
         }
      }

      this.target = nextTarget;
      // Switches the pointer to mode 3 for a holding target without flags 32768 or 32. This
      // happens when the pointer is in mode 1 or the target differs from Game.lastTarget, so it
      // happens once for each new target.
      if (this.target != null && !this.target.hasFlag(32768) && !this.target.hasFlag(32) && this.target.isHolding() && (Game.pointerMode == 1 || Game.lastTarget != this.target)) {
         Game.lastTarget = this.target;
         Game.setPointer(3);
      }

      if (this.walkMarker != null) {
         this.walkMarker.update(false);
      }

      // Slow motion divides the frame delta only for animation. The state logic below still runs
      // once per update.
      int frameTime = Game.frameDelta;
      if (Game.isSlowMotion()) {
         frameTime /= Game.slowMotionFactor();
      }

      // Flag 131072 keeps the main animation from advancing.
      if (this.animation != null && (this.flags & 131072) == 0) {
         this.animation.update(frameTime);
      }

      // Flag 512 is guard mode: only the guard bar moves, and the rest of update is skipped on
      // every frame in this branch. At +8 per frame, a bar starting at 0 reaches the cap of 100 on
      // the thirteenth frame (8 x 13 = 104, clamped).
      if ((this.flags & 512) != 0) {
         if ((this.getCurrentAnimId() == 344 || this.getCurrentAnimId() == 548) && this.isAnimationFinished() && !this.guarding) {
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
            // When not guarding, the bar falls by 8 per frame.
            this.drainLevel -= 8;
            if (this.drainLevel < 0) {
               Sprite.player.drainLevel = 0;
            }
         }
         return;
      }

      if (this.overlayAnim != null && super.state == 26) {
         this.overlayAnim.update(frameTime);
      }

      if (this.shadowSprite != null && (super.state == 7 || super.state == 6 || super.state == 8 || super.state == 26 || super.state == 27 || super.state == 28)) {
         this.shadowSprite.update(frameTime);
      }

      if (this.overlay != null) {
         this.overlay.tick();
      }

      // Outside flag 512, a guard animation holds the unit. It waits for the animation to end,
      // turns on guarding, and returns on each frame until drainLevel reaches 100. Then it plays
      // animation 16 and carries on.
      if (this.getCurrentAnimId() == 344 || this.getCurrentAnimId() == 548) {
         if (!this.isAnimationFinished()) {
            return;
         }

         if (!this.guarding) {
            Sprite.player.guarding = true;
         }

         if (this.drainLevel < 100) {
            return;
         }

         this.playAnim(16, -1);
      }

      if (this.attackCooldown > 0) {
         --this.attackCooldown;
      }

      this.updatePointerLine();
      // A restricted frame stops here unless a command is held. The pointer line above is still
      // updated.
      if (restricted && !this.isHoldingCommand()) {
         return;
      }

      // While a Cell runs, the unit is frozen unless it has flag 16384.
      if (Game.activeCell != null && !this.hasFlag(16384)) {
         return;
      }

      // A child actor whose animation has finished is released.
      if (super.nextActor != null && super.nextActor.isAnimationFinished()) {
         this.releaseChild();
      }

      if (this.hitTimer > 0) {
         --this.hitTimer;
         if (this.hitTimer == 0) {
            this.clearMovement();
         }
      }

      if (this.recoverTimer > 0) {
         --this.recoverTimer;
      }

      // The shadow effect follows the unit and is dropped when its animation ends.
      if (this.shadow != null) {
         this.shadow.posX = this.posX;
         this.shadow.posY = this.posY;
         if (this.shadow.isAnimationFinished()) {
            this.shadow = null;
         }
      }

      // Energy regenerates by 90 every 16th frame and is capped at maxEnergy. At level 0,
      // regaining the full 2000 takes 23 steps, about 368 frames.
      if (this.energy < this.maxEnergy() && Game.frameCount % 16 == 0) {
         this.energy += 90;
         this.energy = Math.min(this.energy, this.maxEnergy());
      }

      // A kind-27 sprite in state 15 or 5 slows walking. State 15 also sets specialReady.
      boolean isDarkness = false;

      for(int i = 0; i < Game.spriteCount; ++i) {
         if (Game.sprites[i].kind == 27 && (Game.sprites[i].state == 15 || Game.sprites[i].state == 5)) {
            if (Game.sprites[i].state == 15) {
               specialReady = true;
            }

            isDarkness = true;
            break;
         }
      }

      // moveSpeed shrinks by 4 percent per frame with integer division (3072, 2949, 2831, ...) for
      // as long as the condition lasts, and returns to 3072 on the first frame it does not hold.
      // State 1 and updateWalk stop the unit once Game.fromFixed(moveSpeed) is 0.
      if (isDarkness) {
         moveSpeed = moveSpeed * 96 / 100;
      } else {
         moveSpeed = 3072;
      }

      // Game state 20 skips all state logic and the velocity step.
      if (Game.state == 20) {
         return;
      }

      // The label lets the inner switches leave the state handling with break stateSwitch, which
      // skips the performAction that follows them.
      stateSwitch:
      switch (super.state) {
         case 0:
            // State 0 is the first frame. It fills stamina and energy for the current level, sets
            // the XP threshold, and moves to idle.
            super.health = this.maxStamina();
            this.energy = this.maxEnergy();
            this.computeXpNeeded(this.xpLevel);
            this.idleTimer = 200;
            this.performAction(1);
            break;
         case 1: {
            // Fully slowed: the unit stops and plays 369. If specialReady is set, it spawns a unit
            // 25600 fixed-point units above, which is 100 after >> 8.
            if (Game.fromFixed(moveSpeed) == 0) {
               this.clearMovement();
               this.playAnim(369, 1);
               if (specialReady) {
                  Sprite.spawnUnit(this.posX, this.posY - 25600, 13, -1, 0, this.level + 1, -1);
               }
               break;
            }

            // Idle timing: after 200 frames, animation 174 plays once, and animation 16 resumes
            // when it finishes.
            if (!this.paused) {
               --this.idleTimer;
               if (this.idleTimer <= 0) {
                  this.playAnim(174, 1);
                  this.idleTimer = 200;
               } else if (this.isAnimationFinished()) {
                  this.playAnim(16, 1);
               }

               if (this.enraged) {
                  this.updateEnragedLoop();
               } else if (Game.isKeyDown(16350)) {
                  this.readDirection(Game.pendingDir);
                  this.performAction(2);
               }
            }

            // The duel starts only against a focus sprite that is the current target, has
            // params[30] equal to 1, and is in state 13. The current position is saved in
            // params 6 and 7, and every duel exit returns the unit there.
            if ((Game.isKeyPressed(Game.MASK_FIRE) || Game.isKeyPressed(Game.MASK_SECONDARY)) && this.target == Sprite.focusSprite && Sprite.focusSprite != null && Sprite.focusSprite.params[30] == 1 && Sprite.focusSprite.state == 13) {
               // start the magic duel against the focused opponent
               Sprite duelTarget = Sprite.focusSprite;
               this.snapToSprite(duelTarget);
               this.partner = duelTarget;
               this.minigameStarted = true;
               this.partner.resetLinks();
               this.performAction(30);
               this.hitCount = 0;
               this.progress = 50;
               this.progressMoving = false;
               Sprite.resetPointer();
               Sprite.clearPointer();
               this.params[6] = this.posX;
               this.params[7] = this.posY;
               Game.setPointer(7);
               this.partner.updateScreenPosition();
               break;
            }

            // Fire first tries to push back nearby kind-11 sprites. If any was turned, the unit
            // enters state 31 and this frame's attack input is not used.
            if (Game.isKeyPressed(Game.MASK_FIRE)) {
               boolean anyReleased = false;

               for(int i = 0; i < Game.sprites.length; ++i) {
                  Sprite other;
                  // Nearby kind-11 sprites in state 1, within 100 units, are turned toward the
                  // unit's rotation and pushed back at its negated velocity. params[7] is
                  // doubled and params[5] is set to 1 so the same sprite is not pushed twice.
                  if ((other = Game.sprites[i]) != null && other.kind == 11 && other.state == 1 && this.isFacing(other) && other.params[5] != 1 && other.params[5] != 2 && Game.distance(this, other) <= 100) {
                     other.params[4] = Sprite.angleDifference(other.params[4], this.counter);
                     other.velX = -this.velX;
                     other.velY = -this.velY;
                     other.params[7] <<= 1;
                     other.applyVelocity();
                     other.params[5] = 1;
                     anyReleased = true;
                  }
               }

               if (anyReleased) {
                  this.performAction(31);
                  break;
               }
            }

            boolean canAttack;
            // An attack needs an actionItem and either a target or a busy game. It also needs
            // fire, or the secondary button while a lock index is set and differs from the focus
            // index.
            if ((this.target != null || isFrozenWorld()) && this.actionItem != null && (Game.isKeyPressed(Game.MASK_FIRE) || Game.isKeyPressed(Game.MASK_SECONDARY) && Game.lockedIndex != -1 && Game.lockedIndex != Game.focusIndex)) {
               // The cooldown only blocks types 201, 203 and 204.
               canAttack = this.attackCooldown <= 0 || this.actionItem.type != 204 && this.actionItem.type != 201 && this.actionItem.type != 203;
            } else {
               canAttack = false;
            }

            if (canAttack) {
               if (Game.isKeyPressed(Game.MASK_FIRE)) {
                  // The primary button uses slot 0 and the secondary uses slot 1. This is why
                  // bringToFront rotates the default action to the front.
                  this.actionItem = Game.player.actions[0];
               } else if (Game.isKeyPressed(Game.MASK_SECONDARY) && Sprite.player.actions[1] != null) {
                  this.actionItem = Game.player.actions[1];
               }

               // The unit turns to the target before the action runs. When secondary is pressed
               // but slot 1 is empty, the previous actionItem is used.
               this.snapToSprite(this.target);
               switch (this.actionItem.type) {
                  case 200:
                     this.attackIndex = 0;
                     this.performAction(7);
                     break;
                  case 201:
                  case 203:
                  case 204:
                     // If energy is too low, a warning label is shown and nothing happens. With
                     // enough energy, 201, 203 and 204 fall through into 205's handling with
                     // attackIndex 1.
                     if (this.energy < this.actionItem.getFirst()) {
                        if (!textActive) {
                           this.overlay = FloatingText.create(this, true, Game.getString(227), 16, 3);
                        }

                        return;
                     }
                  case 205:
                     this.attackIndex = 1;
                     this.performAction(6);
                     break;
                  case 202:
                     this.attackIndex = 0;
                     this.performAction(6);
                     break;
                  case 209:
                     // Type 209 opens the cell named in the target's params 10 and 11 when
                     // params[10] is not negative. It does not change state.
                     if (this.target.params[10] >= 0) {
                        Action.ensureCell(this.target, this.target.params[10], this.target.params[11]);
                     }
                     break;
                  case 211:
                     this.attackIndex = 0;
                     this.performAction(7);
                     break;
                  case 212:
                     this.attackIndex = 0;
                     this.performAction(7);
                     break;
                  case 215:
                     // The notifier sound is played inside a try, so a failure there cannot stop
                     // onSelect and state 22.
                     try {
                        if (Game.hasNotifier) {
                           Game.playSound(31);
                        }
                     } catch (Exception ignored) {
                     }

                     this.target.onSelect();
                     this.performAction(22);
                     break;
                  default:
                     break;
               }

               // The action's text is attached unless the target is kind 31 or kind 1, and always
               // when there is no target.
               if (this.target == null || this.target.kind != 31 && this.target.kind != 1) {
                  this.actionItem.attachText(this);
               }
            }
            break;
         }
         // States 2 and 3 are the two walking variants. updateWalk gives them different speeds and
         // animations.
         case 2:
            this.updateWalk(2);
            break;
         case 3:
            this.updateWalk(3);
            break;
         // State 4 holds the unit still with no velocity or acceleration.
         case 4:
            this.velX = 0;
            this.velY = 0;
            this.accelX = 0;
            this.accelY = 0;
            break;
         // State 5 waits for Game.introTimer to reach 0. Then it stops the unit, goes idle, clears
         // the keys, and shows the text for Game.selectedItem if one is set.
         case 5:
            this.computeXpNeeded(this.xpLevel);
            Game.dialogLock = true;
            if (Game.introTimer == 0) {
               this.velX = 0;
               this.velY = 0;
               this.accelX = 0;
               this.accelY = 0;
               this.performAction(1);
               Game.resetKeys();
               if (Game.selectedItem >= 0) {
                  Game.showText(Game.getString(Game.selectedItem), null);
               }
               return;
            }
            break;
         // State 6 is the wind-up before an attack.
         case 6:
            if (this.actionItem == null) {
               this.performAction(1);
               break;
            }

            // This is an AND-assignment. A single frame without the button held clears chargeHeld
            // for the rest of the action, so the charge cannot be resumed.
            this.chargeHeld &= this.holdKey(Game.MASK_FIRE, 200) || this.holdKey(Game.MASK_SECONDARY, 200);
            // With a looping animation (animLoops -1) the wind-up ends at once; otherwise it waits
            // for the animation to finish.
            if (this.animLoops != -1 && !this.isAnimationFinished()) {
               break;
            }

            switch (this.actionItem.type) {
               case 201:
               case 203:
               case 204:
                  this.attackCooldown = 4;
                  break;
               case 205:
                  // A plain 205 turns into walking when movement keys are held at the end of the
                  // wind-up.
                  if (!this.paused && Game.isKeyDown(16350)) {
                     this.resetCharge();
                     this.readDirection(Game.pendingDir);
                     this.performAction(2);
                     break stateSwitch;
                  }
                  break;
               default:
                  break;
            }

            this.performAction(7);
            break;
         // State 7 decides between a charge and an immediate release.
         case 7:
            if (this.actionItem == null) {
               this.performAction(1);
               break;
            }

            // Variant 10 never keeps chargeHeld, so it can never charge.
            this.chargeHeld &= this.actionItem.variant != 10 && (this.holdKey(Game.MASK_FIRE, 200) || this.holdKey(Game.MASK_SECONDARY, 200));
            if (this.animLoops != -1 && !this.isAnimationFinished()) {
               break;
            }

            // Sound 38 plays for types other than 201, 203 and 204 in both branches. On a release,
            // it also plays 13 when the action's animation id for the last key is 107.
            if (this.chargeHeld) {
               if (this.actionItem.type != 203 && this.actionItem.type != 204 && this.actionItem.type != 201) {
                  Game.playSound(38);
               }
            } else if (this.actionItem.type != 203 && this.actionItem.type != 204 && this.actionItem.type != 201) {
               Game.playSound(38);
               if (Game.getAnimId(Game.player.actionItem.type, Game.player.actionItem.variant, Game.lastKey) == 107) {
                  Game.playSound(13);
               }
            }

            switch (this.actionItem.type) {
               case 200:
                  // Type 200 starts the target's attack reaction, then moves to state 8, where the
                  // line is held.
                  if (this.target != null) {
                     this.target.beginAttack();
                  }
                  break;
               case 201:
                  if (this.chargeHeld) {
                     this.performAction(26);
                     break stateSwitch;
                  }
                  Game.playSound(24);
                  break;
               case 202:
                  // Type 202 leaves the unit in state 7.
                  break stateSwitch;
               case 203:
                  if (this.chargeHeld) {
                     this.performAction(26);
                     break stateSwitch;
                  }
                  Game.playSound(22);
                  break;
               case 204:
                  if (this.chargeHeld) {
                     this.performAction(26);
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
                  // Type 212 runs the target's interaction for its kind and returns to idle at
                  // once, without a release state.
                  if (this.target != null) {
                     if (this.target.kind == 31) {
                        // If the lock toggles on and a partner id is set in params[8], the
                        // partner's lock is released. This relies on findSprite returning a sprite
                        // for that id.
                        if (this.target.tryToggle(true) && this.target.params[8] > 0) {
                           Game.findSprite(this.target.params[8]).tryToggle(false);
                        }
                     } else if (this.target.kind == 29) {
                        this.target.startCharge();
                     } else if (this.target.kind == 17 && this.target.isCarryingResource()) {
                        this.target.depositResources();
                     } else {
                        this.target.onSpecialC();
                     }
                  }

                  this.performAction(1);
                  break stateSwitch;
               default:
                  break;
            }

            // All other types move on to state 8, the release.
            this.performAction(8);
            break;
         // State 8 works from the hand point: the screen position plus animation offset 0.
         case 8: {
            if (this.actionItem == null) {
               this.performAction(1);
               break;
            }

            this.updateScreenPosition();
            this.applyOffset(0);
            int screenX = this.screenX + this.offset[0];
            int screenY = this.screenY + this.offset[1];
            switch (this.actionItem.type) {
               case 200:
                  if (this.target != null) {
                     // A second fire press while the world is not frozen ends the hold and goes
                     // idle.
                     if (!isFrozenWorld() && Game.isKeyPressed(Game.MASK_FIRE)) {
                        if (this.target != null) {
                           this.target.endAttack();
                        }

                        this.performAction(1);
                     } else {
                        // The owner line runs from the hand to a point 5120 fixed-point units (20
                        // after >> 8) above the target, in screen coordinates with the camera
                        // subtracted. While the target moves, the line colour is blended from
                        // white toward 2022655 by Game.wobble of its velocity.
                        this.owner.flags &= -49;
                        int toX = (this.target.posX >> 8) - Animation.cameraX(2);
                        int toY = (this.target.posY - 5120 >> 8) - Animation.cameraY(2);
                        this.owner.setBounds(screenX, screenY, toX, toY);
                        int color = 16777215;
                        if (this.target.velX != 0 || this.target.velY != 0) {
                           int wobble = Game.wobble(this.target.velX, this.target.velY, 10);
                           color = Sprite.blendColor(16777215, 2022655, wobble >> 8, 12);
                        }

                        this.owner.setColor(color);
                        this.snapToSprite(this.target);
                        this.playAnim(animationTableC[this.attackIndex], -1);
                     }
                  }
                  break;
               case 201:
               case 204:
               case 205:
                  // actionDone makes the projectile fire once per release. enterState states 8, 27
                  // and 28 reset it.
                  if (!this.actionDone) {
                     this.actionDone = true;
                     int[] mapCoords = Sprite.screenToWorld(screenX, screenY);
                     // Variant 10 of a range type fires three shots: one at the aim angle, and one
                     // each at that angle minus and plus Game.randomRange(15). Variant 10 of 204
                     // fires a single shot, and variant 10 of any other type fires nothing. The
                     // aim is the angle to the target, or the unit's counter angle when there is
                     // no target. Only the non-variant-10 path calls resetCharge.
                     if (this.actionItem.variant == 10) {
                        if (this.actionItem.isRangeType()) {
                           int angle = this.target != null ? Sprite.angleToSprite(mapCoords[0], mapCoords[1], this.target) : this.counter;
                           this.actionItem.run(mapCoords[0], mapCoords[1], angle, 1, this.offset[0], this.offset[1]);
                           this.actionItem.run(mapCoords[0], mapCoords[1], angle - Game.randomRange(15), 1, this.offset[0], this.offset[1]);
                           this.actionItem.run(mapCoords[0], mapCoords[1], angle + Game.randomRange(15), 1, this.offset[0], this.offset[1]);
                        } else if (this.actionItem.type == 204) {
                           this.actionItem.run(mapCoords[0], mapCoords[1], this.target != null ? Sprite.angleToSprite(mapCoords[0], mapCoords[1], this.target) : this.counter, 1, this.offset[0], this.offset[1]);
                        }
                     } else {
                        this.actionItem.run(mapCoords[0], mapCoords[1], this.target != null ? Sprite.angleToSprite(mapCoords[0], mapCoords[1], this.target) : this.counter, 1, this.offset[0], this.offset[1]);
                        this.resetCharge();
                     }

                     // The energy cost is paid after firing. drainEnergy skips it during a flash
                     // and never lets energy go below 0.
                     this.drainEnergy(this.actionItem.getFirst());
                  }

                  if (!this.isAnimationFinished() && this.animLoops != -1) {
                     break;
                  }

                  this.performAction(1);
                  break;
               // Type 203 places its item once through placeItemAtFeet, then goes idle when the
               // animation ends or loops.
               case 203:
                  this.placeItemAtFeet();
                  if (this.isAnimationFinished() || this.animLoops == -1) {
                     this.performAction(1);
                  }
                  break;
               case 211:
                  if (this.target != null) {
                     // Type 211 holds the line each frame until Sprite.checkMountState returns
                     // true, then goes idle and collects. Kind 1 gives params[7] when its mask has
                     // bit 11, kind 12 gives params[6], and kind 17 gives params[5], each only
                     // when not negative. Sound 13 or 14 follows Game.isUnlocked. The target is
                     // then released and cleared.
                     if (Sprite.checkMountState()) {
                        this.performAction(1);
                        if (this.target.kind == 1) {
                           if (testBits(this.target.params[8], 1 << 11)) {
                              Game.addItem(this.target.params[7]);
                              if (Game.isUnlocked(this.target.params[7])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }
                        } else if (this.target.kind == 12) {
                           if (this.target.params[6] >= 0) {
                              Game.addItem(this.target.params[6]);
                              if (Game.isUnlocked(this.target.params[6])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }
                        } else if (this.target.kind == 17) {
                           if (this.target.params[5] >= 0) {
                              Game.addItem(this.target.params[5]);
                              // Collecting from a siege-type target stops the timer, and
                              // collecting item 12 resets the counter.
                              if (this.target.isSiegeType()) {
                                 Sprite.stopTimer();
                              }

                              if (this.target.params[5] == 12) {
                                 Sprite.resetCounter();
                              }

                              if (Game.isUnlocked(this.target.params[5])) {
                                 Game.playSound(13);
                              } else {
                                 Game.playSound(14);
                              }
                           }

                           // A kind-17 pickup collected while a bonus code is set marks the bonus
                           // ready for hasActiveBonus.
                           if (stageCode != -1) {
                              bonusReady = true;
                           }
                        }

                        this.target.release();
                        this.target = null;
                     } else {
                        this.owner.clearFlag(48);
                        int toX = (this.target.posX >> 8) - Animation.cameraX(2);
                        int toY = (this.target.posY - 5120 >> 8) - Animation.cameraY(2);
                        this.owner.setBounds(screenX, screenY, toX, toY);
                        this.snapToSprite(this.target);
                        this.playAnim(animationTableC[this.attackIndex], -1);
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
            // States 9, 21 and 25 walk toward walkDestX/walkDestY. On arrival, state 21 warps and enters
            // state 18 after an animation, state 25 warps and enters rage, and state 9 just goes
            // idle.
            if (this.moveTowards(this.walkDestX, this.walkDestY, moveSpeed)) {
               this.velX = 0;
               this.velY = 0;
               this.accelX = 0;
               this.accelY = 0;
               if (super.state == 21) {
                  this.faceTarget(super.target.posX, super.target.posY);
                  this.setStateDelayed(226 + this.direction, 18);
               } else if (super.state == 25) {
                  this.faceTarget(super.target.posX, super.target.posY);
                  this.setStateDelayed(393 + this.direction, 1);
                  this.enraged = true;
                  Game.playSound(35);
               } else {
                  this.performAction(1);
               }

               // Flag 65536 is cleared on arrival, and any running animator is reset.
               this.flags &= -65537;
               if (Game.animator != null) {
                  Game.animator.reset();
               }
            }
            break;
         // State 10 steps until the animation ends, then goes idle. When lastState is 0 or more,
         // it also replaces any running Cell with a new one built from that value.
         case 10:
            this.stepMove(false);
            if (this.isAnimationFinished()) {
               Game.resetKeys();
               this.accelX = 0;
               this.velX = 0;
               this.accelY = 0;
               this.velY = 0;
               this.performAction(1);
               if (super.lastState >= 0) {
                  if (Game.activeCell != null) {
                     Game.activeCell.reset();
                     Cell.clearSprites();
                     Game.activeCell = null;
                  }

                  Game.activeCell = new Cell();
                  Game.activeCell.begin(null, Game.sheets[1], false, super.lastState, super.lastState, 0);
               }
            }
            break;
         // State 13 plays its animation once, even if it was set to loop, and then enters state
         // 14.
         case 13:
            if (this.animLoops == -1) {
               this.setAnimation(this.getCurrentAnimId(), 1);
            }

            if (this.isAnimationFinished()) {
               this.performAction(14);
            }
            break;
         // State 14 hands over to game state 18 on each frame.
         case 14:
            this.clearMovement();
            Game.setGameState(18);
            break;
         // States 15 and 16 are recoil. The unit keeps stepping with collision until a non-looping
         // animation ends, then stops and goes idle.
         case 15:
         case 16:
            if (this.animLoops != -1 && !this.isAnimationFinished()) {
               this.stepMove(true);
               break;
            }

            this.velX = 0;
            this.velY = 0;
            this.performAction(1);
            break;
         // State 17 waits for its animation, then enters nextState. It returns, so velocity and
         // the bonus tick are skipped while it runs.
         case 17:
            if (this.animLoops == -1 || this.isAnimationFinished()) {
               this.performAction(this.nextState);
            }
            return;
         case 18:
            this.followTarget();
            break;
         // State 19 teleports to pendingX and pendingY when its animation ends, and raises the
         // temp and dialog flags.
         case 19:
            if (this.isAnimationFinished()) {
               this.clearMovement();
               this.posX = this.pendingX;
               this.posY = this.pendingY;
               this.performAction(1);
               Game.tempFlag = true;
               Game.dialogLock = true;
            }
            break;
         case 20:
            if (this.isAnimationFinished()) {
               this.performAction(14);
            }
            break;
         case 22:
            if (this.isAnimationFinished()) {
               this.performAction(1);
            }
            break;
         // State 23 is being carried.
         case 23:
            if (this.clashEndEffect != null) {
               this.clashEndEffect.syncFromScreen();
               if ((this.clashEndEffect.flags & 32768) != 0) {
                  this.clashEndEffect = null;
               }
            }

            this.clearMovement();
            if (super.target != null) {
               super.target.applyOffset(0);
               // The unit sits at the carrier's offset-0 point and plays the carrier's animation
               // id plus 252, on the same frame as the carrier.
               this.posX = super.target.posX + (super.target.offset[0] << 8);
               this.posY = super.target.posY + (super.target.offset[1] << 8);
               this.animation.play(super.target.animation.currentAnimation() + 252, 1);
               this.animation.setFrame(super.target.animation.currentFrame());
               if (!this.minigameStarted && Game.isKeyPressed(16417) && this.actionItem != null && this.actionItem.type == 216) {
                  int cost = this.actionItem.getParam(0);
                  // Each frame the button is held costs param(0), and the cost is only deducted
                  // when the carrier is actually reached. Once energy is too low, the action
                  // switches to variant 2 and a warning is shown.
                  if (this.energy >= cost) {
                     if (this.actionItem.checkCondition(super.target)) {
                        this.energy -= cost;
                     }
                     break;
                  }

                  // Variant 2 of 216 replaces the item on both this unit and Game.player, and the
                  // warning text is moved 30 units to the right.
                  Game.player.actionItem = this.actionItem = Action.find(216, 2);
                  this.overlay = FloatingText.create(this, true, Game.getString(227), 16, 3);
                  this.overlay.posX += Game.toFixed(30);
               }
            }
            break;
         // State 26 is the charge.
         case 26:
            if (this.actionItem == null) {
               this.performAction(1);
            } else if (this.actionItem.variant == 10) {
               this.resetCharge();
               this.performAction(8);
            } else {
               // If turning toward the target changes the facing, the unit re-enters state 26,
               // whose enterState sets chargeLevel back to 0.
               if (this.target != null) {
                  int oldFacing = this.direction;
                  this.snapToSprite(this.target);
                  if (oldFacing != this.direction) {
                     this.performAction(26);
                  }
               }

               // Releasing both buttons fires. Below 100 it is a normal release (state 8); at 100
               // it is the charged release (state 27). holdKey caps at 100 here, so reaching it
               // takes 10 held frames from 0. The release sound for the type plays in both cases.
               if (!this.holdKey(Game.MASK_FIRE, 100) && !this.holdKey(Game.MASK_SECONDARY, 100)) {
                  switch (this.actionItem.type) {
                     case 201:
                     case 203:
                     case 204:
                        if (this.chargeLevel < 100) {
                           this.performAction(8);
                        } else {
                           this.performAction(27);
                        }

                        if (this.actionItem.type == 203) {
                           Game.playSound(22);
                        }

                        if (this.actionItem.type == 204) {
                           Game.playSound(23);
                        }

                        if (this.actionItem.type == 201) {
                           Game.playSound(24);
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
            break;
         // State 27 is the charged release.
         case 27: {
            if (this.actionItem == null) {
               this.performAction(1);
               break;
            }

            this.applyOffset(0);
            int screenX = this.screenX + this.offset[0];
            int screenY = this.screenY + this.offset[1];
            switch (this.actionItem.type) {
               case 201:
               case 204:
                  // Types 201 and 204 fire from the hand on each frame whose animation offset is
                  // not zero, and pay energy each time they fire.
                  if (this.offset[0] != 0 || this.offset[1] != 0) {
                     int[] mapCoords = Sprite.screenToWorld(screenX, screenY);
                     this.actionItem.run(mapCoords[0], mapCoords[1], this.target != null ? Sprite.angleToSprite(mapCoords[0], mapCoords[1], this.target) : this.counter, 1, this.offset[0], this.offset[1]);
                     this.resetCharge();
                     this.drainEnergy(this.actionItem.getFirst());
                  }
                  break;
               case 203:
                  this.placeItemAtFeet();
                  break;
               default:
                  break;
            }

            // At the end, a charged 203 clears actionDone and places its item once more.
            if (this.isAnimationFinished() || this.animLoops == -1) {
               this.performAction(1);
               if (this.actionItem.type == 203) {
                  this.actionDone = false;
                  this.placeItemAtFeet();
               }
            }
            break;
         }
         // State 29 only keeps the screen position and offset current.
         case 29:
            this.updateScreenPosition();
            this.applyOffset(0);
            break;
         // Relies on Sprite.focusSprite and partner being set for the whole duel.
         case 30: {
            // magic duel: both fighters circle their midpoint while the beams push against each other
            int centerX = (this.posX + Sprite.focusSprite.posX) / 2;
            int centerY = (this.posY + Sprite.focusSprite.posY) / 2;
            // Opening animations 482 to 489: both fighters orbit the midpoint by one angle step
            // per frame at radius (90 + halfDist) / 2, which moves half of the gap toward 90. For
            // example, halfDist 30 gives 60. When the animation ends, the unit faces the partner
            // and plays 498.
            if (this.animation.currentAnimation() >= 482 && this.animation.currentAnimation() < 490) {
               if (this.isAnimationFinished()) {
                  this.snapToSprite(this.partner);
                  this.playAnim(498, -1);
               } else {
                  int halfDist;
                  int radius = (halfDist = Game.distance(this, Sprite.focusSprite) / 2) + (90 - halfDist) / 2;
                  int playerAngle = Game.angleOf(this.posX - centerX, this.posY - centerY);
                  ++playerAngle;
                  this.posX = centerX + radius * Game.cos(playerAngle);
                  this.posY = centerY + radius * Game.sin(playerAngle);
                  int targetAngle = Game.angleOf(Sprite.focusSprite.posX - centerX, Sprite.focusSprite.posY - centerY);
                  ++targetAngle;
                  Sprite.focusSprite.posX = centerX + radius * Game.cos(targetAngle);
                  Sprite.focusSprite.posY = centerY + radius * Game.sin(targetAngle);
               }
            }

            // Animations 490 to 513 are the beam push.
            if (this.animation.currentAnimation() >= 490 && this.animation.currentAnimation() < 514) {
               this.applyOffset(0);
               int screenX = this.screenX + this.offset[0];
               int screenY = this.screenY + this.offset[1];
               this.owner.flags &= -49;
               // The beam tips meet when the squared distance between the two owners' params 2 and
               // 3 is below 160000, that is, under 400 apart.
               this.beamsMeet = this.partner.owner != null && Game.distanceSq(this.partner.owner.params[2] - this.owner.params[2], this.partner.owner.params[3] - this.owner.params[3]) < 160000;
               if (this.beamsMeet) {
                  // Once the tips meet, this unit's beam stops advancing, because its speed in
                  // params[10] is set to 0.
                  this.owner.params[10] = 0;
                  // The first frame of meeting only spawns the clash effect and sets effectMode 3,
                  // then leaves the state.
                  if (this.clashEffect == null) {
                     this.clashEffect = Sprite.spawnUnit(0, 0, 10, -1, 7, this.owner.level + 1, -1);
                     this.clashEffect.setAnimation(7, 1);
                     this.clashEffect.screenX = (this.partner.owner.params[2] + this.owner.params[2]) / 2;
                     this.clashEffect.screenY = (this.partner.owner.params[3] + this.owner.params[3]) / 2;
                     this.clashEffect.syncFromScreen();
                     Game.effectMode = 3;
                     break;
                  }

                  // On the next frame, effectMode 3 turns into a flash and the first exchange
                  // opens.
                  if (Game.effectMode == 3) {
                     Game.effectMode = -1;
                     Sprite.flash(255, 255, 0, this.level - 1, 0);
                     this.incrementHitCount();
                  }

                  // Pressing fire while hitWindow is above 0 queues +17. Letting the window run
                  // out, or Game.duelTimer reaching 0, queues -17. Both set hitWindow to -1, so it
                  // keeps counting down below 0 and neither branch fires again until
                  // incrementHitCount opens the next window.
                  --this.hitWindow;
                  if (this.hitWindow > 0 && Game.isKeyPressed(Game.MASK_FIRE)) {
                     this.queueHit();
                  } else if (this.hitWindow == 0 || this.hitWindow > 0 && Game.duelTimer == 0) {
                     this.queueMiss();
                  }

                  // progress moves by 1 per frame toward its target while the fighters orbit at
                  // radius (120 + halfDist) / 2. When it arrives, a third finished exchange
                  // cancels the duel; otherwise the next exchange opens. From 50, three hits reach
                  // 100 and win, three misses reach 0 and lose, and any mix ends in
                  // cancelMinigame. The win and loss checks apply only once the clash effect shows
                  // animation 8.
                  if (this.progressMoving) {
                     if (this.progress == this.progressTarget) {
                        if (this.hitCount == 3) {
                           this.cancelMinigame();
                           break;
                        }

                        this.incrementHitCount();
                        this.progressMoving = false;
                     } else {
                        this.progress += this.progressTarget - this.progress > 0 ? 1 : -1;
                        int halfDist;
                        int radius = (halfDist = Game.distance(this, Sprite.focusSprite) / 2) + (120 - halfDist) / 2;
                        int playerAngle = Game.angleOf(this.posX - centerX, this.posY - centerY);
                        ++playerAngle;
                        this.posX = centerX + radius * Game.cos(playerAngle);
                        this.posY = centerY + radius * Game.sin(playerAngle);
                        int targetAngle = Game.angleOf(Sprite.focusSprite.posX - centerX, Sprite.focusSprite.posY - centerY);
                        ++targetAngle;
                        Sprite.focusSprite.posX = centerX + radius * Game.cos(targetAngle);
                        Sprite.focusSprite.posY = centerY + radius * Game.sin(targetAngle);
                     }
                  }

                  this.snapToSprite(Sprite.focusSprite);
                  Sprite.focusSprite.snapToSprite(this);
                  // Thirds of progress pick the poses of both fighters.
                  if (this.progress < 33) {
                     this.playAnim(490, -1);
                     Sprite.focusSprite.playAnim(119, -1);
                  } else if (this.progress < 66) {
                     this.playAnim(498, -1);
                     Sprite.focusSprite.playAnim(119, -1);
                  } else {
                     this.playAnim(506, -1);
                     Sprite.focusSprite.playAnim(103, -1);
                  }

                  if (this.clashEffect.getCurrentAnimId() == 7 && this.clashEffect.isAnimationFinished()) {
                     this.clashEffect.setAnimation(8, -1);
                  }

                  // The clash point slides from the unit's hand at progress 0 to the point in
                  // params 0 and 1 of the partner's owner at progress 100. At 50 it sits halfway.
                  this.clashEffect.screenX = screenX + (this.partner.owner.params[0] - screenX) * this.progress / 100;
                  this.clashEffect.screenY = screenY + (this.partner.owner.params[1] - screenY) * this.progress / 100;
                  this.clashEffect.syncFromScreen();
                  Game.effectX = this.clashEffect.screenX;
                  Game.effectY = this.clashEffect.screenY - 30;
                  this.owner.setBounds(screenX, screenY, this.clashEffect.screenX, this.clashEffect.screenY);
                  if (this.clashEffect.getCurrentAnimId() == 8) {
                     if (this.progress >= 100) {
                        this.winMinigame();
                        break;
                     }

                     if (this.progress <= 0) {
                        this.loseMinigame();
                     }
                  }
                  break;
               }

               // Before the beams meet, this unit's beam tip heads for a point 75 above the
               // partner's screen point, or toward the partner's beam tip at speed 40.
               if (this.partner.owner == null) {
                  this.owner.params[9] = Game.angleOf(this.partner.screenX - screenX, this.partner.screenY - 75 - screenY);
               } else {
                  this.owner.params[10] = 40;
                  this.owner.params[9] = Game.angleOf(this.partner.owner.params[2] - this.owner.params[2], this.partner.owner.params[3] - this.owner.params[3]);
               }

               if (this.owner.params[11] == 0 && this.owner.params[12] == 0) {
                  // Zero in both fields means the beam is unstarted. This is why every duel exit
                  // writes 0 back to owner.params 11 and 12.
                  this.owner.params[11] = Game.toFixed(screenX);
                  this.owner.params[12] = Game.toFixed(screenY);
               }

               // The beam tip advances 40 fixed-point steps per frame along angle owner.params[9],
               // toward the partner or toward the partner's beam tip.
               this.owner.params[11] += Game.cos(this.owner.params[9]) * this.owner.params[10];
               this.owner.params[12] += Game.sin(this.owner.params[9]) * this.owner.params[10];
               this.owner.setBounds(screenX, screenY, Game.fromFixed(this.owner.params[11]), Game.fromFixed(this.owner.params[12]));
            }
            break;
         }
         case 31:
            if (this.isAnimationFinished()) {
               this.performAction(1);
            }
            break;
         case 32:
            if (this.animLoops != -1 && !this.isAnimationFinished()) {
               break;
            }

            this.velX = 0;
            this.velY = 0;
            this.performAction(1);
            break;
         case 1000:
            this.updateScreenPosition();
            // State 1000 deals 30 damage every frame. After 26 frames, the counter in params[5]
            // resets and the unit moves to 1001 with animation 431.
            this.applyDamage(30);
            this.clearMovement();
            this.playAnim(385, 1);
            ++this.params[5];
            if (this.params[5] > 25) {
               this.params[5] = 0;
               this.performAction(1001);
               this.playAnim(431, 1);
               Game.effectMode = 6;
               this.queuedAction = -1;
            }
            break;
         case 1001:
            if (this.isAnimationFinished()) {
               this.performAction(1);
            }
            break;
         default:
            break;
      }

      // Every state that does not return ends by applying velocity and, while a bonus is active,
      // ticking it.
      this.applyVelocity();
      if (this.hasActiveBonus()) {
         this.tickBonus();
      }
   }

   // Stretches the pointer overlay from the hand to its fixed point or to the tracked sprite.
   private void updatePointerLine() {
      // pointerLine.params[5] selects the mode. 0 means a fixed point in its params 6 and 7.
      // 1 means the sprite whose id is in its params[6], and if that sprite is gone the line
      // ends at 0,0. Small random jitter is subtracted from the end point.
      if (this.pointerLine != null) {
         this.applyOffset(0);
         int fromX = this.screenX + this.offset[0];
         int fromY = this.screenY + this.offset[1];
         int toX = 0;
         int toY = 0;
         if (this.pointerLine.params[5] == 0) {
            toX = this.pointerLine.params[6] - Animation.cameraX(2);
            toY = this.pointerLine.params[7] - Animation.cameraY(2);
         } else {
            Sprite tracked;
            if ((tracked = Game.findSprite(this.pointerLine.params[6])) != null) {
               tracked.applyOffset(0);
               toX = (tracked.posX >> 8) + tracked.offset[0] - Animation.cameraX(2);
               toY = (tracked.posY >> 8) + tracked.offset[1] - Animation.cameraY(2);
            }
         }

         this.pointerLine.setBounds(fromX, fromY, toX, toY);
      }
   }

   /**
    * Rage loop: the unit sits on its anchor and waits for one of two directions. Each direction
    * jumps to the exit point stored in the anchor's params 5 or 6.
    */
   private void updateEnragedLoop() {
      // Dialogs stay locked and the unit is pinned to the anchor on every frame. The keys are
      // reset before leaving, so the press does not carry into the next state.
      Game.dialogLock = true;
      this.clearMovement();
      this.posX = super.target.posX;
      this.posY = super.target.posY;
      if (Game.isKeyPressed(Game.MASK_LEFT)) {
         Game.resetKeys();
         this.moveToPoint(Game.findWaypoint(super.target.params[5]));
      } else if (Game.isKeyPressed(Game.MASK_RIGHT)) {
         Game.resetKeys();
         this.moveToPoint(Game.findWaypoint(super.target.params[6]));
      }

   }

   /**
    * True once the bonus tick has started and a sub-code has been captured.
    */
   public static boolean isSpecialState() {
      return tickCounter > 0 && subCode >= 0;
   }

   /**
    * Counts bonus frames and clears all bonus state when done. With lockTimer above 0, that is
    * when Game.animator is gone; otherwise it is on the 81st call.
    */
   private void tickBonus() {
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
    * Clears the bonus codes, the bonus flags and the lock. The combo counters are kept, so
    * getComboStep continues across bonuses.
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

   /**
    * Decides whether the bonus HUD and tick run. The first time it sees a kind-17 target, it
    * captures stageCode from params[16] and subCode from params[15], and adds one to the matching
    * combo counter once per bonus. It returns true once bonusReady is set and a stage code has
    * been captured.
    */
   private boolean hasActiveBonus() {
      if (lockTimer > 0) {
         return true;
      } else {
         boolean specialTarget = this.target != null && this.target.kind == 17;
         if (specialTarget) {
            if (stageCode == -1) {
               stageCode = this.target.params[16];
            }

            if (subCode == -1) {
               subCode = this.target.params[15];
            }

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

   /**
    * Maps a combo counter to the range 1 to 4, with multiples of 4 and 0 shown as 4: a count of 5
    * gives 1, and 8 gives 4. Any subCode other than 19 uses counter B.
    */
   public static int getComboStep() {
      if (subCode == 19) {
         return comboCountA % 4 == 0 ? 4 : comboCountA % 4;
      } else {
         return comboCountB % 4 == 0 ? 4 : comboCountB % 4;
      }
   }

   /**
    * Called when the unit enters a state, to start that state's animation and effect cells. The
    * numbers match the state numbers used in update.
    */
   public final void enterState(int newState) {
      switch (newState) {
         case 1:
            this.playAnim(24, -1);
            this.stepFacing = -1;
            resetFlag = false;
            return;
         case 2:
            this.playAnim(8, -1);
            return;
         case 3:
            this.playAnim(0, -1);
            return;
         case 5:
            this.playAnim(8, -1);
            return;
         // Wind-up: the shadowSprite shows sheet getValueC at frame getValueD plus the facing, or
         // is hidden when either is negative. States 7, 8, 26, 27 and 28 repeat this pattern, each
         // with its own frame getter.
         case 6: {
            this.chargeHeld = true;
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueD() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, 1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(animationTableA[this.attackIndex], 1);
            // The animation is advanced once on entry, so its first frame shows on this frame.
            if (this.animation != null && (this.flags & 131072) == 0) {
               this.animation.update(Game.frameDelta);
               return;
            }
            break;
         }
         case 7: {
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueE() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, 1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(animationTableB[this.attackIndex], 1);
            if (this.animation != null && (this.flags & 131072) == 0) {
               this.animation.update(Game.frameDelta);
               return;
            }
            break;
         }
         case 8: {
            this.actionDone = false;
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueF() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, 1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(animationTableC[this.attackIndex], 1);
            return;
         }
         case 9:
         case 21:
         case 25:
            this.playAnim(8, -1);
            return;
         case 10:
            this.playAnim(8, 1);
            return;
         case 11:
            this.playAnim(81, -1);
            return;
         case 12:
            this.playAnim(57, 1);
            return;
         case 13:
            this.playAnim(65, 1);
            return;
         case 14:
            this.playAnim(73, 1);
            return;
         case 15:
            this.playAnim(49, 1);
            return;
         case 16:
            this.playAnim(145, 1);
            return;
         case 18:
            this.playAnim(animationTableD[0], 1);
            return;
         case 19:
         case 20:
            this.playAnim(166, 1);
            return;
         case 22:
            this.setAnimation(242, 1);
            return;
         case 26: {
            // Starting a charge always resets chargeLevel to 0, so the gauge restarts from empty.
            this.chargeLevel = 0;
            // The charge overlay comes from getValueA and getValueB(0). When either is negative,
            // the overlay is left as it was.
            int effectCellIdx = this.actionItem.getValueA();
            int effectFrameIdx = this.actionItem.getValueB(0);
            if (effectCellIdx >= 0 && effectFrameIdx >= 0) {
               this.overlayAnim.setSheet(Game.sheets[effectCellIdx]);
               this.overlayAnim.play(effectFrameIdx, -1);
            }

            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueG() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, -1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(415, -1);
            return;
         }
         case 27: {
            this.actionDone = false;
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueH() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, 1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(423, 1);
            return;
         }
         case 28: {
            this.actionDone = false;
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueI() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, 1);
            } else {
               this.shadowSprite.play(-1, -1);
            }

            this.playAnim(131, 1);
            return;
         }
         case 29:
            // State 29 shows text 297 above the unit.
            this.overlay = FloatingText.create(this, true, Game.getString(297), 16, 3);
            this.setAnimation(48, 1);
            return;
         case 30:
            this.playAnim(482, 1);
            return;
         case 31:
            this.playAnim(523, 1);
            break;
         default:
            break;
      }

   }

   /**
    * Sets the eight-way facing from the held keys: 0 right, 2 up, 4 left, 6 down, with the odd
    * numbers between them. Later tests override earlier ones, so left or right beats up or down,
    * and a diagonal beats both; up with left gives 3. If no key matches, the facing stays as it
    * was.
    */
   private void readDirection(int dirMask) {
      this.inputMask = dirMask;
      if (Game.isKeyDown(Game.MASK_UP)) {
         this.direction = 2;
      } else if (Game.isKeyDown(Game.MASK_DOWN)) {
         this.direction = 6;
      }

      if (Game.isKeyDown(Game.MASK_LEFT)) {
         this.direction = 4;
      } else if (Game.isKeyDown(Game.MASK_RIGHT)) {
         this.direction = 0;
      }

      if (Game.isKeyDown(2) || Game.isKeyDown(Game.MASK_UP) && Game.isKeyDown(Game.MASK_LEFT)) {
         this.direction = 3;
      } else if (Game.isKeyDown(8) || Game.isKeyDown(Game.MASK_UP) && Game.isKeyDown(Game.MASK_RIGHT)) {
         this.direction = 1;
      } else if (Game.isKeyDown(128) || Game.isKeyDown(Game.MASK_DOWN) && Game.isKeyDown(Game.MASK_LEFT)) {
         this.direction = 5;
      } else if (Game.isKeyDown(512) || Game.isKeyDown(Game.MASK_DOWN) && Game.isKeyDown(Game.MASK_RIGHT)) {
         this.direction = 7;
      }

   }

   /**
    * Per-frame walking for state 2 (moveSpeed) and state 3 (1792). Releasing every key in mask
    * 16350 stops the unit and goes idle. Guarding walks at 70 percent (3072 gives 2150). A pending
    * overlay forces 5760 and skips the collision step. A speed that Game.fromFixed rounds to 0
    * also ends the walk.
    */
   private void updateWalk(int state) {
      if (Game.isKeyDown(16350) && moveSpeed != 0) {
         this.readDirection(Game.pendingDir);
         Game.tempFlag = true;
         switch (state) {
            case 2:
            case 3:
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
                  this.performAction(1);
                  return;
               }

               // The sign on each axis comes from inputMask. If neither group of bits is set, that
               // axis stays at 0.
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

               // Diagonal motion drops the fraction with >> 8, then scales each axis by the sine
               // of 32 steps, which is 45 degrees on the 256-step circle.
               if (this.velX != 0 && this.velY != 0) {
                  this.velX = (this.velX >> 8) * Game.sin(32);
                  this.velY = (this.velY >> 8) * Game.sin(32);
               }

               if (!Game.hasPendingOverlay) {
                  this.stepMove(true);
               }

               if (state == 2) {
                  this.playAnim(8, -1);
               } else {
                  this.playAnim(0, -1);
               }
               break;
            default:
               break;
         }
      } else {
         this.velX = 0;
         this.velY = 0;
         this.accelX = 0;
         this.accelY = 0;
         this.performAction(1);
      }

   }

   /**
    * Nudges the unit 512 fixed-point units (2 after >> 8) toward stepFacing for one frame. It runs
    * stepMove(false) with that velocity and adds it to the position, then restores the previous
    * velocity so normal movement is unaffected. While stepFacing is -1, nothing moves.
    */
   public final void stepForward() {
      int oldVelX = this.velX;
      int oldVelY = this.velY;
      this.clearMovement();
      switch (this.stepFacing) {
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

      if (this.stepFacing != -1) {
         this.stepMove(false);
         this.posX += this.velX;
         this.posY += this.velY;
      }

      this.velX = oldVelX;
      this.velY = oldVelY;
   }

   /**
    * Runs the action once per actionDone at a chosen point. With a target, the point is the
    * target's position, 25 units lower for kind 29. With no target, the code steps 12 times the
    * cosine and sine along the unit's angle, up to ten times. The first step that lands on an open
    * cell is undone, so if the unit's own cell is open the item goes one step behind it. If none
    * of the ten is open, the item goes at the tenth step.
    */
   private void placeItemAtFeet() {
      if (!this.actionDone) {
         int x = this.posX;
         int y = this.posY;
         if (this.target == null) {
            for(int i = 0; i < 10; ++i) {
               if (Sprite.isOpenCell((x >> 8) / Game.TILE, (y >> 8) / Game.TILE)) {
                  x -= Game.cos(super.counter) * 12;
                  y -= Game.sin(super.counter) * 12;
                  break;
               }

               x += Game.cos(super.counter) * 12;
               y += Game.sin(super.counter) * 12;
            }
         } else {
            x = this.target.posX;
            y = this.target.posY;
            if (this.target.kind == 29) {
               y += Game.toFixed(25);
            }
         }

         this.actionItem.run(x, y, 0, 1, 0, 0);
         this.resetCharge();
         this.actionDone = true;
         this.drainEnergy(this.actionItem.getFirst());
      }

   }

   /**
    * Draws the unit in this order: HUD overlays, a possible blink skip, the ground shadow, the
    * body with its palette effects, the attack effect sprite, and the charge gauge. The font
    * palette is saved first and restored afterwards, so changes made here do not leak to later
    * draws.
    */
   public final void paint(Graphics g) {
      if (this.overlay != null) {
         this.overlay.register();
      }

      if (this.auraEffect != null && Game.state == 14) {
         Game.overlays[Game.overlayCount++] = this.auraEffect;
      }

      // blink while recently hit
      if (!Game.isPaintOverride && !textActive && this.hitTimer > 0 && this.hitTimer % 2 == 1 && this.hitTimer < 25) {
         // hitTimer starts at 30, so the first five frames draw normally, and after that every odd
         // frame below 25 is skipped.
         return;
      }

      // A child actor is placed 30 units above the top of the unit's bounds.
      if (super.nextActor != null) {
         super.nextActor.posX = this.posX;
         super.nextActor.posY = this.bounds[1] - Game.toFixed(30);
      }

      this.updateScreenPosition();
      if (this.enraged && super.state == 1) {
         Game.sheets[2].drawFrame(g, 71, Game.frameCount % Game.sheets[2].frameCount(71), this.screenX, this.screenY, 0);
      }

      int oldPalette = this.animation.font.getPalette();
      // Hit flash: palette 2 on two of every four frames while the unit is hit during an attack, a
      // ride or a carry, or while recoverTimer runs.
      if ((this.isAttacking() || this.isFollowing() || this.isCarried()) && this.hitTimer > 0 && this.hitTimer % 4 > 1 || this.recoverTimer > 0 && this.recoverTimer % 4 > 1) {
         this.animation.font.setPalette(2);
      }

      // In game state 20 the unit is drawn offset by 130 across and 15 down.
      if (Game.state == 20) {
         this.animation.setPosition(this.screenX + 130, this.screenY + 15);
      } else {
         this.animation.setPosition(this.screenX, this.screenY);
      }

      // No ground shadow during animations 226 to 241 and 393 to 408, or while riding or carried.
      if (!(this.animation.currentAnimation() >= 226 && this.animation.currentAnimation() <= 241 || this.animation.currentAnimation() >= 393 && this.animation.currentAnimation() < 401 || this.animation.currentAnimation() >= 401 && this.animation.currentAnimation() < 409 || this.isFollowing() || this.isCarried())) {
         this.drawShadow(g);
      }

      if (super.state == 26 && this.canDraw()) {
         this.overlayAnim.setPosition(this.screenX, this.screenY);
         this.overlayAnim.render();
      }

      // params[3] selects the font variant. On the default sheet (params[2] of 0), variant 1 gets
      // palette 4 and any other variant gets palette 6.
      if (this.params[3] >= 0) {
         this.animation.font.setVariant(this.params[3]);
         if (this.params[2] == 0) {
            if (this.params[3] == 1) {
               this.animation.font.setPalette(4);
            } else {
               this.animation.font.setPalette(6);
            }
         }
      }

      if (Game.isFlashing) {
         this.animation.setTint(120);
      }

      // While the guard bar shows, the body is drawn clipped by the bar level, unless the level-up
      // text is active.
      if (this.drainLevel > 0) {
         if (textActive) {
            ++textFrame;
            if (textFrame < 30) {
               drawSpecialText();
               if (Game.frameCount % 2 == 0) {
                  this.animation.font.setPalette(3);
               } else {
                  this.animation.font.setPalette(5);
               }
            } else {
               clearSpecialText();
            }

            this.drawBody();
         } else {
            this.animation.setTint(-1);
            Game.setClip(10);
            Game.fillBar(10, 1, this.drainLevel < 100 ? this.drainLevel : 100);
            this.animation.font.setPalette(0);
            this.animation.render();
            Game.resetClip(10);
         }
      } else {
         // Without a skin variant, or with a sheet other than 0, the palette goes back to 0.
         if (this.params[3] < 0 || this.params[2] != 0) {
            this.animation.font.setPalette(0);
         }

         if (Game.state == 20) {
            this.animation.setPosition(this.screenX + 130, this.screenY + 15);
         }

         // The level-up text shows for 30 frames while the body changes palette every frame: 8 and
         // 9 on sheet 9, 3 and 5 otherwise.
         if (textActive) {
            ++textFrame;
            if (textFrame < 30) {
               drawSpecialText();
               if (this.params[2] == 9) {
                  if (Game.frameCount % 2 == 0) {
                     this.animation.font.setPalette(8);
                  } else {
                     this.animation.font.setPalette(9);
                  }
               } else if (Game.frameCount % 2 == 0) {
                  this.animation.font.setPalette(3);
               } else {
                  this.animation.font.setPalette(5);
               }
            } else {
               clearSpecialText();
            }
         }

         this.drawBody();
      }

      this.animation.font.setVariant(-1);
      this.animation.setTint(-1);
      // The action's effect sprite is drawn only in the attack states 6, 7, 8, 26, 27 and 28.
      if ((super.state == 7 || super.state == 6 || super.state == 8 || super.state == 26 || super.state == 27 || super.state == 28) && this.canDraw()) {
         this.shadowSprite.setPosition(this.screenX, this.screenY);
         this.shadowSprite.render();
      }

      this.animation.font.setPalette(oldPalette);
      // The clip is set to the unit's bounds converted from fixed point.
      Game.setClip(g, Game.fromFixed(this.bounds[0]), Game.fromFixed(this.bounds[1]), Game.fromFixed(this.bounds[2]), Game.fromFixed(this.bounds[3]));
      if (super.state == 26) {
         this.drawChargeGauge(g, this.screenX, this.screenY - 60);
      }
   }

   /**
    * Draws the gauge from sheet 12. At exactly 100 it plays animation 5, and at exactly 200
    * animation 6. Otherwise it draws a bar frame clipped to 64 pixels times the fraction of the
    * current stage: 50 shows 32 pixels of stage one, and 150 shows 32 pixels of stage two over a
    * full stage-one frame. Sound 42 plays on the frame the level is exactly 20.
    */
   private void drawChargeGauge(Graphics g, int x, int y) {
      if (this.chargeLevel <= 0 || this.actionItem == null) {
         return;
      }

      boolean half = this.chargeLevel == 100;
      boolean full = this.chargeLevel == 200;
      if (full || half) {
         int anim = 6;
         if (half) {
            anim = 5;
         }

         Game.sheets[12].drawFrame(g, anim, Game.frameCount % Game.sheets[12].frameCount(anim), x, y, 0);
         return;
      }

      boolean firstStage = this.chargeLevel <= 100;
      Game.sheets[12].drawFrame(g, 2, 0, x, y, 0);
      if (!firstStage) {
         Game.sheets[12].drawFrame(g, 3, 0, x, y, 0);
      }

      if (this.chargeLevel == 20) {
         Game.playSound(42);
      }

      Game.setViewport(x - 32, y - 10, ((firstStage ? this.chargeLevel : this.chargeLevel % 100) << 6) / 100, 20);
      Game.sheets[12].drawFrame(g, firstStage ? 3 : 4, 0, x, y, 0);
      // The viewport is restored to 800 by 480 afterwards.
      Game.setViewport(0, 0, 800, 480);
   }

   /**
    * Draws text 350 centred over the player. Each call moves it up by 2 and lowers the bar value
    * by 5, so after 30 calls it is 60 higher and the value is 105. The sheet's palette is restored
    * afterwards.
    */
   private static void drawSpecialText() {
      int oldPalette = Game.sheets[2].getPalette();
      Game.sheets[2].setPalette(3);
      Game.setClip(10);
      Game.fillBar(10, 1, textAlpha);
      Game.sheets[2].measure(Game.getString(350));
      int width = Font.measuredWidth();
      Game.sheets[2].drawString(Game.graphics, Game.getString(350), Sprite.player.screenX - width / 2, Sprite.player.screenY + textY - 60, 0);
      textY -= 2;
      textAlpha -= 5;
      Game.resetClip(10);
      Game.sheets[2].setPalette(oldPalette);
   }

   /**
    * Puts the level-up text back to its starting offset and bar value and stops it.
    */
   private static void clearSpecialText() {
      textY = 0;
      textAlpha = 255;
      textActive = false;
      textFrame = 0;
   }

   /**
    * Draws the combo HUD only while hasActiveBonus holds, which also captures the bonus codes on
    * that call.
    */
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
    * Applies a hit unless the unit is in state 4 or isBusyState holds. The amount is scaled by
    * display mode, the screen shakes for 50, and stamina drops. A hit the unit survives picks a
    * reaction from what the unit and the source are doing. A fatal hit plays the death sound for
    * the skin and then changes state.
    */
   final void applyDamage(int amount, Sprite source, boolean guardedOverride) {
      if (super.state != 4 && !this.isBusyState()) {
         int damage = Sprite.scaleByDisplayModeLarge(amount);
         Game.shakeTimer = 50;
         this.clearMovement();
         super.health -= damage;
         Game.totalDamage += damage;
         if (super.health > 0) {
            if (damage > 0) {
               this.hitTimer = 30;
               Game.addScore(300);
               if (this.isDefaultSkin()) {
                  Game.playSound(16);
               } else {
                  Game.playSound(17);
               }
            }

            // A hit while holding a beam: a type-200 beam in an unfrozen world releases its
            // target, and the unit recoils.
            if (super.state == 8) {
               if (this.actionItem != null && this.actionItem.type == 200 && !isFrozenWorld() && this.target != null) {
                  this.target.endAttack();
               }

               this.performAction(15);
               return;
            }

            // Kind-18 sources teleport the unit to the point stored in their params 2 and 3
            // once the state-19 animation ends.
            if (source != null && source.kind == 18) {
               this.performAction(19);
               this.pendingX = source.params[2];
               this.pendingY = source.params[3];
               return;
            }

            // Full recoil happens only when neither side is attacking and the unit is not riding,
            // carried or queued; a charge in state 26 can still be interrupted. A mode-3 kind-11
            // source turns the unit to the source's angle plus a half turn and uses state 16. A
            // kind-99 source with params[0] of 59 uses state 32.
            if ((source == null || !source.isAttacking()) && (!this.isAttacking() || super.state == 26) && !this.isFollowing() && !this.isCarried() && !this.isQueued()) {
               if (source != null && source.kind == 11 && source.params[5] == 3) {
                  this.turnTo((Game.HALF_TURN + source.params[4]) % Game.FULL_TURN);
                  this.applyFacing(this.direction);
                  this.performAction(16);
                  return;
               }

               if (source != null && source.kind == 99 && source.params[0] == 59) {
                  Sprite.player.playAnim(244, 1);
                  this.performAction(32);
                  return;
               }

               this.performAction(15);
               return;
            }

            // Otherwise, a hit from an attacking source, or a hit while queued, replaces the hit
            // window with 2 frames.
            if (source != null && source.isAttacking() || this.isQueued()) {
               this.hitTimer = 2;
            }
         } else {
            // Fatal hit.
            this.clearMovement();
            if (this.isDefaultSkin()) {
               Game.playSound(19);
            } else {
               Game.playSound(20);
            }

            if (source != null && source.kind == 18) {
               this.performAction(20);
            } else if (source != null && source.kind == 11 && source.params[5] == 3) {
               this.performAction(13);
            }

            if (source != null && source.kind == 23) {
               this.performAction(12);
               return;
            }

            // Every fatal hit that does not come from a kind-23 source ends the game and leaves
            // the unit in state 13, which then moves through state 14 to game state 18.
            Game.endGame();
            this.performAction(13);
         }
      }
   }

   /**
    * A hit taken on the guard: it empties the guard bar by the hit's amount instead of costing
    * stamina.
    */
   final void absorbHit(int amount) {
      this.drainLevel = Game.max(0, this.drainLevel - amount);
   }

   /**
    * True while the player's attack rectangle overlaps the other sprite's bounds.
    */
   final boolean collidesWith(Sprite other) {
      return Game.intersects(this.attackRect, other.bounds);
   }

   final void applyDamage(int amount) {
      this.applyDamage(amount, null, false);
   }

   /**
    * Turns toward the source, then applies the force as damage with no source, so none of the
    * source-specific reactions apply.
    */
   final void pushBack(int force, Sprite source) {
      if (!this.isBusyState()) {
         if (source != null) {
            this.snapToSprite(source);
         }

         this.applyDamage(force, null, false);
      }
   }

   /**
    * While this is true, applyDamage ignores hits. It covers hit frames, global flashes and
    * overlays, the busy counter, the dying animations, and the recoil, death, teleport and duel
    * states.
    */
   final boolean isBusyState() {
      return this.hitTimer > 0 || Game.isFlashing || Game.hasPendingOverlay || super.state == 15 || super.state == 16 || super.state == 13 || super.state == 14 || super.state == 19 || super.state == 29 || super.state == 30 || Game.busyCounter > 0 || this.isDying();
   }

   /**
    * The wind-up, release-decision and charge states.
    */
   final boolean isAttacking() {
      return super.state == 6 || super.state == 7 || super.state == 26;
   }

   final boolean isKnockedDown() {
      return super.state == 12 && this.isAnimationFinished();
   }

   /**
    * State 14 is only reached after the state-13 animation.
    */
   final boolean isDead() {
      return super.state == 14;
   }

   private static boolean isFrozenWorld() {
      return Game.isBusy();
   }

   /**
    * Drops the unit to idle on the first call only; a repeated call keeps the current state.
    */
   final void pause() {
      if (!this.paused) {
         this.performAction(1);
      }

      this.paused = true;
   }

   final void resume() {
      this.paused = false;
   }

   /**
    * Spawns the shadow effect at the unit's position, one level below it.
    */
   final void spawnShadow() {
      this.shadow = Sprite.spawnUnit(this.posX, this.posY, 2, -1, 25, this.level - 1, -1);
   }

   /**
    * The threshold grows by 25 percent per level from 100, rounding down: level 1 needs 100, 2
    * needs 125, 3 needs 156, 4 needs 195 and 5 needs 243. Levels below 2 give 100.
    */
   final void computeXpNeeded(int level) {
      this.xpNeeded = 100;

      for(int i = 1; i < level; ++i) {
         this.xpNeeded += this.xpNeeded * 25 / 100;
      }

   }

   /**
    * Adds scaled XP, doubled while Game.doubleXp is above 0, and levels up at most once per call.
    * Example: 90 of 100 plus 30 gives level 2 with 20 carried over and 125 needed. At level 20 no
    * XP is added. A level-up refills stamina and energy, grants that stage's actions, and starts
    * the level-up text and the hit flash.
    */
   final void gainXp(int base) {
      int xpGain = Sprite.scaleBySmallScreen(base);
      if (Game.doubleXp > 0) {
         xpGain <<= 1;
      }

      if (this.xpLevel < 20) {
         this.xpProgress += xpGain;
         if (this.xpProgress >= this.xpNeeded) {
            ++this.xpLevel;
            if (this.xpLevel >= maxEnergyTable.length) {
               this.xpLevel = maxEnergyTable.length - 1;
            }

            super.health = this.maxStamina();
            this.energy = this.maxEnergy();
            this.queueEffects();
            this.hitTimer = 5;
            Game.onLevelUp(1);
            Game.playSound(14);
            textActive = true;
            this.hitTimer = 30;
            this.xpProgress -= this.xpNeeded;
            this.computeXpNeeded(this.xpLevel);
         }

      }
   }

   /**
    * Plays animId once in state 17; update then enters nextState. The animation is set after
    * entering 17, so it is the one state 17 waits for.
    */
   private void setStateDelayed(int animId, int nextState) {
      this.performAction(17);
      this.setAnimation(animId, 1);
      this.nextState = nextState;
   }

   /**
    * Starts the walk to a warp point (state 21), unless the unit is already in state 21 or 17. The
    * destination is written through Game.player.
    */
   final void setDestination(Sprite target, int walkDestX, int walkDestY) {
      if (super.state != 21 && super.state != 17) {
         super.target = target;
         Game.player.walkDestX = walkDestX;
         Game.player.walkDestY = walkDestY;
         this.clearMovement();
         Game.player.performAction(21);
      }

   }

   /**
    * Instant move: plays 234 plus the facing toward the new point, jumps there at once, drops the
    * anchor and sets level to 20. The unit returns to idle when the animation ends.
    */
   final void moveTo(int x, int y) {
      Game.playSound(35);
      this.faceTarget(x, y);
      this.setStateDelayed(234 + this.direction, 1);
      this.posX = x;
      this.posY = y;
      this.clearMovement();
      super.target = null;
      this.level = 20;
   }

   /**
    * True only while riding this particular sprite.
    */
   final boolean isRiding(Sprite target) {
      return super.state == 18 && super.target == target;
   }

   final boolean isFollowing() {
      return super.state == 18;
   }

   /**
    * State 18: the unit copies the mount's facing and position on each frame and shows a riding
    * pose. Fire with a 212 action starts a use. When its animation ends, a kind-31 mount toggles
    * its lock and releases the partner lock named in params[8]; any other mount runs onSpecialC.
    */
   final void followTarget() {
      this.clearMovement();
      this.direction = super.target.direction;
      this.posX = super.target.posX;
      this.posY = super.target.posY;
      int pose = 0;
      if (super.target.isUpper()) {
         pose = 1;
         if (super.target.isFastUpper()) {
            pose = 2;
         }
      }

      if (Game.isKeyPressed(Game.MASK_FIRE) && !this.usePending && this.actionItem != null && this.actionItem.type == 212) {
         this.usePending = true;
         this.actionDone = false;
         this.attackIndex = 0;
         interactLock = false;
      }

      if (this.usePending) {
         if (this.animLoops == -1 || this.isAnimationFinished()) {
            this.usePending = false;
            if (this.target.kind != 31) {
               this.target.onSpecialC();
               return;
            }

            if (this.target.tryToggle(true) && this.target.params[8] > 0) {
               Game.findSprite(this.target.params[8]).tryToggle(false);
            }
         }
      } else {
         this.playAnim(animationTableD[pose], -1);
      }

   }

   /**
    * Starts the walk to the rage anchor (state 25), unless the unit is already in state 25 or 17.
    */
   final void setRageDestination(Sprite target, int walkDestX, int walkDestY) {
      if (super.state != 25 && super.state != 17) {
         super.target = target;
         Game.player.walkDestX = walkDestX;
         Game.player.walkDestY = walkDestY;
         Game.player.performAction(25);
      }

   }

   /**
    * Leaves the rage loop. It plays 401 plus the facing and jumps to the waypoint. After the
    * animation it walks (state 9) to a point 30 times (cos << 1) along the unit's angle. It also
    * clears the anchor and the enraged flag.
    */
   private void moveToPoint(Point p) {
      this.faceTarget(p.posX, p.posY);
      this.setStateDelayed(401 + this.direction, 9);
      this.posX = p.posX;
      this.posY = p.posY;
      this.walkDestX = this.posX + (Game.cos(super.counter) << 1) * 30;
      this.walkDestY = this.posY + (Game.sin(super.counter) << 1) * 30;
      super.target = null;
      this.level = 20;
      this.enraged = false;
      Game.playSound(35);
   }

   /**
    * Starts recoverTimer, whose only effect here is the palette flash in paint.
    */
   final void setHoldTimer(int duration) {
      this.recoverTimer = duration;
   }

   /**
    * Uses xpLevel as the index, so xpLevel must stay within 0 to 20.
    */
   final int maxStamina() {
      return maxStaminaTable[this.xpLevel];
   }

   final int maxEnergy() {
      return maxEnergyTable[this.xpLevel];
   }

   /**
    * Caps health at maxStamina. A negative amount lowers health with no lower bound here.
    */
   final void addStamina(int amount) {
      super.health += amount;
      if (super.health > this.maxStamina()) {
         super.health = this.maxStamina();
      }

   }

   /**
    * Caps energy at maxEnergy in the same way.
    */
   final void addEnergy(int amount) {
      this.energy += amount;
      if (this.energy > this.maxEnergy()) {
         this.energy = this.maxEnergy();
      }

   }

   /**
    * Begins being carried by the target. counter 128 matches direction 4, since applyFacing(4)
    * gives ((8 - 4) & 7) << 5 = 128. The level is set one above the carrier's.
    */
   public final void startCarried(Sprite target) {
      super.counter = 128;
      this.direction = 4;
      super.target = target;
      this.level = super.target.level + 1;
      this.performAction(23);
   }

   public final boolean isCarried() {
      return super.state == 23;
   }

   /**
    * Ends a lost duel. It clears the beam tip so the next duel starts fresh, takes 200 damage,
    * returns to the spot saved in params 6 and 7, and leaves a burst where the clash point was.
    */
   final void loseMinigame() {
      this.minigameStarted = false;
      this.beamsMeet = false;
      this.owner.params[12] = 0;
      this.owner.params[11] = 0;
      this.performAction(1);
      this.applyDamage(200, null, false);
      Sprite.flash(255, 0, 50, this.level - 1, 0);
      this.posX = this.params[6];
      this.posY = this.params[7];
      Game.setPointer(6);
      if (this.clashEffect != null) {
         this.clashEndEffect = Sprite.spawnUnit(this.clashEffect.posX, this.clashEffect.posY, 10, -1, 9, this.owner.level + 1, -1);
         this.clashEffect.destroy();
         this.clashEffect = null;
      }

      this.partner.onStop();
      Game.doScreenFlash(0, 4, 6);
      Game.effectMode = 6;
      Game.hitPause();
   }

   /**
    * Opens an exchange of 80 frames and restarts Game.duelTimer at 50.
    */
   private void incrementHitCount() {
      this.hitWindow = 80;
      ++this.hitCount;
      Game.duelTimer = 50;
   }

   /**
    * A hit moves the duel 17 toward the win and closes the window.
    */
   private void queueHit() {
      this.progressMoving = true;
      this.progressTarget = this.progress + 17;
      Game.hitPause();
      this.hitWindow = -1;
   }

   /**
    * A miss moves the duel 17 toward the loss and closes the window.
    */
   private void queueMiss() {
      this.progressMoving = true;
      this.progressTarget = this.progress - 17;
      this.hitWindow = -1;
      Game.hitPause();
   }

   /**
    * Ends a drawn duel with no damage. The partner gets onCancel, and the unit returns to its
    * saved spot.
    */
   final void cancelMinigame() {
      this.minigameStarted = false;
      this.beamsMeet = false;
      this.owner.params[12] = 0;
      this.owner.params[11] = 0;
      if (this.clashEffect != null) {
         this.clashEndEffect = Sprite.spawnUnit(this.clashEffect.posX, this.clashEffect.posY, 10, -1, 9, this.owner.level + 1, -1);
         this.clashEffect.destroy();
         this.clashEffect = null;
      }

      this.partner.onCancel();
      Game.doScreenFlash(0, 4, 6);
      Game.effectMode = 6;
      Sprite.flash(255, 0, 50, this.level - 1, 0);
      this.posX = this.params[6];
      this.posY = this.params[7];
      this.performAction(1);
      Game.setPointer(6);
   }

   /**
    * Ends a won duel. The partner gets onRelease, and the unit returns to its saved spot.
    */
   final void winMinigame() {
      this.minigameStarted = false;
      this.beamsMeet = false;
      this.owner.params[12] = 0;
      this.owner.params[11] = 0;
      if (this.clashEffect != null) {
         this.clashEndEffect = Sprite.spawnUnit(this.clashEffect.posX, this.clashEffect.posY, 10, -1, 9, this.owner.level + 1, -1);
         this.clashEffect.destroy();
         this.clashEffect = null;
      }

      this.partner.onRelease();
      Game.doScreenFlash(0, 4, 6);
      Game.effectMode = 6;
      Sprite.flash(255, 0, 50, this.level - 1, 0);
      this.posX = this.params[6];
      this.posY = this.params[7];
      this.performAction(1);
      Game.setPointer(6);
      Game.hitPause();
   }

   /**
    * Mode 0: the pointer line ends at a fixed world point. The line sprite is created on first
    * use, and its flag bits 48 are cleared.
    */
   final void setPointerTarget(int x, int y) {
      if (this.pointerLine == null) {
         this.pointerLine = Sprite.createUnit(0, 0, 0, 0, 16777215);
      }

      this.pointerLine.params[5] = 0;
      this.pointerLine.params[6] = x;
      this.pointerLine.params[7] = y;
      this.pointerLine.flags &= -49;
   }

   /**
    * Mode 1: the line follows the sprite with this id, and text 255 is shown.
    */
   final void setPointerLocked(int entityId) {
      if (this.pointerLine == null) {
         this.pointerLine = Sprite.createUnit(0, 0, 0, 0, 16777215);
      }

      this.pointerLine.params[5] = 1;
      this.pointerLine.params[6] = entityId;
      this.pointerLine.flags &= -49;
      this.overlay = FloatingText.createWithFont(this, Game.sheets[2], true, Game.getString(255), 20);
   }

   /**
    * Destroys the pointer line if one exists.
    */
   final void clearPointerLine() {
      if (this.pointerLine != null) {
         this.pointerLine.destroy();
         this.pointerLine = null;
      }

   }

   private boolean isQueued() {
      return this.queuedAction >= 0;
   }

   /**
    * Switches the body between three skins. Skin 0 is sheet 0 plain, 1 is sheet 0 with variant 1,
    * and 2 is sheet 9 with variant 0. A new Animation is created at the screen position and
    * resumes the old animation id, looping. frameData always follows params[2], even for an
    * unknown skin.
    */
   final void setSkin(int skin) {
      int oldAnim = this.animation.currentAnimation();
      switch (skin) {
         case 0:
            this.params[2] = 0;
            this.params[3] = -1;
            this.animation = new Animation(Game.sheets[0], this.screenX, this.screenY);
            this.animation.play(oldAnim, -1);
            break;
         case 1:
            this.params[2] = 0;
            this.params[3] = 1;
            this.animation = new Animation(Game.sheets[0], this.screenX, this.screenY);
            this.animation.play(oldAnim, -1);
            break;
         case 2:
            this.params[2] = 9;
            this.params[3] = 0;
            this.animation = new Animation(Game.sheets[9], this.screenX, this.screenY);
            this.animation.play(oldAnim, -1);
            break;
         default:
            break;
      }

      this.frameData = Sprite.getAttackTable(this.params[2]);
   }

   private boolean isDefaultSkin() {
      return this.params[2] == 0;
   }

   private boolean holdKey(int key, int maxHold) {
      // Each frame the key is held adds 10 to chargeLevel, up to maxHold. With a max of 200, it
      // reaches 100 after 10 frames and 200 after 20. The full-charge effect starts only once per
      // level.
      if (this.chargeLevel < 0) {
         this.chargeLevel = 0;
      }

      if (Game.isKeyDown(key)) {
         this.chargeLevel += 10;
         if (this.chargeLevel >= maxHold) {
            this.chargeLevel = maxHold;
         }

         boolean half = this.chargeLevel == 100;
         boolean full = this.chargeLevel == 200;
         if (full || half) {
            // At exactly 100 or 200, the effect switches to getValueJ plus the facing, but only if
            // that frame is not already playing.
            int cellIdx = this.actionItem.getValueC();
            int frameIdx = this.actionItem.getValueJ() + this.direction;
            if (cellIdx >= 0 && frameIdx >= 0 && this.shadowSprite.currentAnimation() != frameIdx) {
               this.shadowSprite.setSheet(Game.sheets[cellIdx]);
               this.shadowSprite.play(frameIdx, -1);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Also consumes both buttons, so the press that fired is not read again as a new press.
    */
   public final void resetCharge() {
      this.chargeLevel = 0;
      Game.consume(Game.MASK_FIRE);
      Game.consume(Game.MASK_SECONDARY);
   }

   /**
    * True while any animation from 393 to 408 plays. Rage arrival starts these (393 plus the
    * facing), and so does moveToPoint (401 plus the facing).
    */
   private boolean isDying() {
      return this.animation.currentAnimation() >= 393 && this.animation.currentAnimation() < 401 || this.animation.currentAnimation() >= 401 && this.animation.currentAnimation() < 409;
   }

   final boolean isDyingVisible() {
      if (this.animation == null) {
         return false;
      } else {
         return this.isDying();
      }
   }

   private void drainEnergy(int cost) {
      if (!Game.isFlashing) {
         this.energy -= cost;
         if (this.energy < 0) {
            this.energy = 0;
         }

      }
   }

   /**
    * Drops every link to other sprites, the level-up text and the current action.
    */
   final void resetUnit() {
      this.minigameStarted = false;
      this.beamsMeet = false;
      this.clashEffect = null;
      if (this.partner != null) {
         this.partner.owner = null;
      }

      this.partner = null;
      if (this.target != null && this.target.isHolding()) {
         this.target.endAttack();
      }

      this.target = null;
      clearSpecialText();
      this.hitTimer = 0;
      this.actionItem = null;
      this.overlay = null;
   }

   /**
    * Drawing is skipped during a paint override without a held command, and while a Cell runs
    * unless the unit has flag 16384.
    */
   private boolean canDraw() {
      if (Game.isPaintOverride && !this.isHoldingCommand()) {
         return false;
      } else if (Game.activeCell != null && !this.hasFlag(16384)) {
         return false;
      } else {
         return true;
      }
   }

   final void updateFacing() {
      // The superclass update runs first. The skin is then rebuilt, which creates a new Animation
      // on every call.
      super.updateFacing();
      // Skin selection: params[2] chooses the sprite sheet (0 or 9) and params[3] chooses
      // the variant (-1 or 1). The current frame is kept across the switch.
      if (this.params[2] == 0) {
         if (this.params[3] == -1) {
            this.setSkin(0);
         } else {
            this.setSkin(1);
         }
      } else {
         this.setSkin(2);
      }

   }

   /**
    * Life left (the Sprite hit points); 0 or less means dead.
    */
   final int getHealth() {
      return super.health;
   }

   /**
    * Sets the angle from an eight-way facing; the inverse of faceTarget's rounding, so facing 2 (up)
    * gives 192.
    */
   private void applyFacing(int facing) {
      super.counter = ((8 - facing) & 7) << 5;
   }

   /**
    * Turns to an angle on the 256-step circle and takes the eight-way facing from it.
    */
   private void turnTo(int angle) {
      // Example: angle 192 gives (192 + 16) / 32 = 6, then 8 - 6 = 2. Angle 250 gives 8, which
      // maps to 0.
      super.counter = angle;
      super.direction = (angle + 16) / 32;
      if (super.direction != 0) {
         super.direction = 8 - super.direction;
      }
   }

   /**
    * Refreshes the four frame rectangles (attackRect, box, damageBox, bounds) that other sprites
    * test against the player.
    */
   private void updateBounds() {
      // Updates rectangles 0 to 3 in turn.
      for (int i = 0; i < 4; i++) {
         this.updateAnimation(i);
      }
   }

   /**
    * States 4 and 5, where the position is saved for a later restore.
    */
   private boolean isInteractingState() {
      return super.state == 4 || super.state == 5;
   }

   /**
    * Sprite code asks this of the player before a lever with bit 2 works (tryToggle), and the
    * target scan filters kind 31 with it: the player owns the item.
    */
   final boolean meetsCondition(int item) {
      return Game.isItemOwned(item);
   }

   /**
    * A black ellipse 24 by 8 centred on the screen point.
    */
   private void drawShadow(Graphics g) {
      g.setColor(0);
      g.fillArc(this.screenX - 12, this.screenY - 4, 24, 8, 0, 360);
   }

   private void drawBody() {
      this.animation.render();
   }

   /**
    * Creates the shared music player once. It reads entry 31 of the pack, decodes it in place with
    * Game.musicKey, builds a Player of Game.musicType(0) and prefetches it. Any failure is
    * printed. If the failure happened before createPlayer returned, musicPlayer stays null and a
    * later call tries again.
    */
   static void loadMusic() {
      if (musicPlayer == null) {
         try {
            Game.openPack("/3");
            byte[] musicData;
            Animation.decode(musicData = Game.readBytes(31), Game.musicKey, 31, false);
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData), Game.musicType(0));
            musicPlayer.prefetch();
            Game.closePack();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
