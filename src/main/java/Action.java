/**
 * Loads packed action records from a byte array into a static table and turns them into sprites.
 * load parses each record into a type, a variant, an optional label and a params array sized by
 * type, and find looks a record up by type and variant. apply spawns the sprites for an action and
 * links each one back through currentOrder. spawnImpact spawns the hit effects, and nextAction
 * chains 213 to 214 and 217 to 218 with the same variant. The getValue methods read the same
 * logical slot from params, which sits one index earlier for type 203 than for 201 and 204.
 */
public final class Action {

   /**
    * Record code read after the count byte; it selects the params size and the spawn behavior.
    */
   int type;
   /**
    * First decoded short of the record; together with type it forms the key used by find.
    */
   int variant;


   /**
    * Label text attached to sprites by attachText.
    */
   private String text;


   /**
    * Raw shorts from index 2 of the record on, cut to the length fixed by type; empty for types
    * that have no case in load.
    */
   private int[] params;

   /**
    * Table filled by load; its capacity of 50 bounds how many records are kept.
    */
   static Action[] actions = new Action[50];

   /**
    * Number of valid entries in actions; load resets it to zero, so a reload overwrites the table
    * from the start.
    */
   static int actionCount;

   /**
    * Each record is a count byte, a two-byte code, six skipped bytes, then count minus 4
    * little-endian shorts. For example, a count byte of 10 gives 6 shorts, so the record spans 1 +
    * 2 + 6 + 12 = 21 bytes. Any exception ends loading silently and keeps the records already
    * stored. Examples are a record with fewer shorts than its type needs, or a 51st record.
    */
   public static void load(byte[] data) {
      try {
         short offset = 0;
         actionCount = 0;
         while(offset < data.length) {
            short codeOffset = (short)(offset + 1);
            int paramCount = data[offset] & 255;
            short code = Game.readShort(data, codeOffset);
            // skip the code and the six header bytes that follow it
            offset = (short)(codeOffset + 2 + 2 + 4);
            // The count byte includes four units that are not params, so only count minus 4 shorts
            // follow.
            paramCount -= 4;

            short[] params = new short[paramCount];
            int i = 0;
            while(i < paramCount) {
               params[i] = (short)(data[offset] & 255 | (data[offset + 1] & 255) << 8);
               offset += 2;
               i++;
            }
            Action action = new Action();
            action.type = code;
            action.variant = params[0];
            // A negative string id leaves text null, and attachText then passes null on.
            if(params[1] >= 0) {
               action.text = Game.getString(params[1]);
            }
            // Params needed per type; a type 201 record must carry at least 23 shorts, since
            // copying starts at raw index 2.
            switch(action.type) {
            case 200:
               action.params = new int[2];
               break;
            case 201:
            case 204:
            case 205:
               action.params = new int[21];
               break;
            case 202:
               action.params = new int[5];
               break;
            case 203:
               action.params = new int[16];
               break;
            case 213:
               action.params = new int[10];
               break;
            case 214:
            case 218:
               action.params = new int[9];
               break;
            case 215:
               action.params = new int[4];
               break;
            case 216:
               action.params = new int[1];
               break;
            case 217:
               action.params = new int[12];
               break;
            default:
               action.params = new int[0];
            }
            int p = 0;
            while(p < action.params.length) {
               // Skips the variant and text id held at raw indexes 0 and 1.
               action.params[p] = params[p + 2];
               p++;
            }
            if(action != null) {
               actions[actionCount++] = action;
            }
         }
      } catch(Exception e) {
      }
   }


   /**
    * Indexes the type-sized params array, so offsets are shifted down by two from the record's raw
    * shorts.
    */
   public final int getParam(int offset) {
      return this.params[offset];
   }

   /**
    * Linear search that returns the first match in load order, or null when no record has both
    * values.
    */
   public static Action find(int type, int variant) {
      int i = 0;
      while(i < actionCount) {
         if(type == actions[i].type && variant == actions[i].variant) {
            return actions[i];
         }
         i++;
      }
      return null;
   }

   public final void run(int x, int y, int zone, int teamId, int source, int target) {
      apply(x, y, zone, teamId, source, target);
   }


   /**
    * Spawns the sprites for this action at x, y. The zone argument is used as a direction angle,
    * and for type 214 it is replaced by a random angle. Every spawned sprite gets this action as
    * currentOrder. Types without a case, including 200 and 202, spawn nothing.
    */
   public final void apply(int x, int y, int zone, int teamId, int source, int target) {
      switch(type) {
      case 201:
      case 204:
      case 205: {
         int texIndex = this.params[4];
         // Variants 3 to 10 of type 201 use one texture per direction, added to the base index.
         if(type == 201 && variant >= 3 && variant <= 10) {
            texIndex += Sprite.angleToDirection(zone);
         }
         int count = this.params[0];
         // A count of zero or less is raised to one.
         if(count <= 0) {
            count = 1;
         }
         int iconId = this.params[3];
         // The stored sprite id is offset by 10 before it is passed on.
         int spriteId = this.params[2] + 10;
         int loopMode = this.params[18];
         int flags = this.params[19];
         int optB = this.params[20];
         Sprite s = Sprite.createUnit(x, y, iconId, -1, texIndex, -1, zone, teamId, count, spriteId, source, target, loopMode, flags, optB, type == 205?1:0);
         s.currentOrder = this;
         return;
      }
      case 203: {
         int count = this.params[0];
         if(count <= 0) {
            count = 1;
         }
         int first = this.params[2];
         int texIndex = this.params[3];
         // Two sprites are stacked at one spot. The front one carries the count and level 20, and
         // the back one count 0 and level 10. Their texture indexes come from params 3 and 4.
         Sprite front = Sprite.createUnit(x, y, first, -1, texIndex, -1, 0, teamId, count, 0, 0, 0, -1, -1, -1, 6);
         first = this.params[2];
         texIndex = this.params[4];
         Sprite back = Sprite.createUnit(x, y, first, -1, texIndex, -1, 0, teamId, 0, 0, 0, 0, -1, -1, -1, 6);
         front.setAnimation(front.getCurrentAnimId(), 1);
         back.setAnimation(back.getCurrentAnimId(), 1);
         back.level = 10;
         front.level = 20;
         front.currentOrder = this;
         back.currentOrder = this;
         return;
      }
      case 213: {
         int first = this.params[2];
         int texIndex = this.params[3];
         int count = this.params[0];
         int second = this.params[1];
         int loopMode = this.params[7];
         int flags = this.params[8];
         int optB = this.params[9];
         Sprite s = Sprite.createUnit(x, y, first, -1, texIndex, -1, zone, teamId, count, second, source, target, loopMode, flags, optB, 0);
         s.currentOrder = this;
         return;
      }
      case 214: {
         int angle = Game.randomRange(0, Game.FULL_TURN);
         int total = this.params[5];
         // Spreads total sprites evenly around a full turn from a random start; with total 4 they
         // sit a quarter turn apart. A total of zero makes this division throw.
         int step = Game.FULL_TURN / total;
         int n = 0;
         while(n < total) {
            int first = this.params[2];
            int texIndex = this.params[3];
            int count = this.params[0];
            int second = this.params[1];
            int loopMode = this.params[6];
            int flags = this.params[7];
            Sprite s = Sprite.createUnit(x, y, first, -1, texIndex, -1, angle, teamId, count, second, source, target, loopMode, flags, this.params[8], 0);
            s.currentOrder = this;
            angle += step;
            n++;
         }
         break;
      }
      case 217: {
         int first = this.params[2];
         int texIndex = this.params[3];
         int count = this.params[0];
         int second = this.params[1];
         int loopMode = this.params[8];
         int flags = this.params[9];
         int optB = this.params[10];
         Sprite s = Sprite.createUnit(x, y, first, -1, texIndex, -1, zone, teamId, count, second, source, target, loopMode, flags, optB, 0);
         s.currentOrder = this;
         s.setFlag(64);
         return;
      }
      case 218: {
         int texIndex = this.params[3];
         texIndex += Sprite.angleToDirection(zone);
         int first = this.params[2];
         int count = this.params[0];
         int second = this.params[1];
         int loopMode = this.params[6];
         int flags = this.params[7];
         int optB = this.params[8];
         Sprite s = Sprite.createUnit(x, y, first, -1, texIndex, -1, zone, teamId, count, second, source, target, loopMode, flags, optB, 0);
         s.currentOrder = this;
         break;
      }
      default:
         break;
      }
   }

   /**
    * Gives the follow-up action with the same variant: 213 leads to 214 and 217 to 218. Any other
    * type, or a record that is not found, gives null.
    */
   public final Action nextAction() {
      return type == 213?find(214, variant):(type == 217?find(218, variant):null);
   }

   /**
    * Spawns the effects where an action lands. Each case spawns a main effect with code 103. When
    * both the second sprite id and its texture are non-negative, it also spawns a second effect
    * with y shifted by Game.randomRange(50). Types 214, 217 and 218 spawn nothing when params 4 is
    * negative.
    */
   public final void spawnImpact(int x, int y, int zone) {
      switch(type) {
      case 201:
      case 204:
      case 205: {
         int texIndex = this.params[5];
         if(type == 204) {
            Game.playSound(29);
         }

         if(type == 201 && variant >= 3 && variant <= 10) {
            texIndex += Sprite.angleToDirection(zone);
         }

         // Type 204 variant 10 makes a full unit on team 1 at level 100 instead of a plain effect.
         if(type == 204 && variant == 10) {
            int iconId = this.params[3];

            Sprite s = Sprite.createUnit(x, y, iconId, -1, texIndex, -1, 0, 1, this.params[0], 0, 0, 0, -1, -1, -1, 8);
            s.setAnimation(s.getCurrentAnimId(), 1);
            s.level = 100;
            s.currentOrder = this;
         } else {
            Sprite.spawnUnit(x, y, this.params[3], -1, texIndex, 103, -1);
         }

         // The secondary effect needs both its sprite id in params 18 and its texture in params
         // 20.
         if(this.params[18] >= 0) {
            if(this.params[20] >= 0) {
               int jitterY = y + Game.randomRange(50);
               int first = this.params[18];

               Sprite.spawnUnit(x, jitterY, first, -1, this.params[20], 0, -1);
               return;
            }
         }
         break;
      }
      case 213: {

         Game.playSound(29);
         int first = this.params[2];

         Sprite.spawnUnit(x, y, first, -1, this.params[4], 103, -1);
         if(this.params[7] >= 0) {
            if(this.params[9] >= 0) {
               int jitterY = y + Game.randomRange(50);
               first = this.params[7];

               Sprite.spawnUnit(x, jitterY, first, -1, this.params[9], 0, -1);
               return;
            }
         }
         break;
      }
      case 214:
      case 218: {
         if(this.params[4] >= 0) {
            int first = this.params[2];

            Sprite.spawnUnit(x, y, first, -1, this.params[4], 103, -1);
            if(this.params[6] >= 0) {
               if(this.params[8] >= 0) {
                  int jitterY = y + Game.randomRange(50);
                  first = this.params[6];

                  Sprite.spawnUnit(x, jitterY, first, -1, this.params[8], 0, -1);
                  return;
               }
            }
         }
         break;
      }
      case 217: {
         if(this.params[4] >= 0) {
            int first = this.params[2];

            Sprite.spawnUnit(x, y, first, -1, this.params[4], 103, -1);
            if(this.params[8] >= 0) {
               if(this.params[10] >= 0) {
                  int jitterY = y + Game.randomRange(50);
                  first = this.params[8];

                  Sprite.spawnUnit(x, jitterY, first, -1, this.params[10], 0, -1);
               }
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Returns the slot read at params 6 for types 201 and 204 and at params 5 for 203. Every other
    * type, 205 included, gives -1. The getters that follow continue the same pattern one index
    * further each.
    */
   public final int getValueA() {
      switch(type) {
      case 201:
      case 204:
         return this.params[6];
      case 203:
         return this.params[5];
      default:
         return -1;
      }
   }

   public final int getValueB(int slot) {
      switch(type) {
      case 201:
      case 204:
         return this.params[7];
      case 203:
         return this.params[6];
      default:
         return -1;
      }
   }

   public final int getValueC() {
      switch(type) {
      case 201:
      case 204:
         return this.params[8];
      case 203:
         return this.params[7];
      default:
         return -1;
      }
   }

   public final int getValueD() {
      switch(type) {
      case 201:
      case 204:
         return this.params[9];
      case 203:
         return this.params[8];
      default:
         return -1;
      }
   }

   public final int getValueE() {
      switch(type) {
      case 201:
      case 204:
         return this.params[10];
      case 203:
         return this.params[9];
      default:
         return -1;
      }
   }

   public final int getValueF() {
      switch(type) {
      case 201:
      case 204:
         return this.params[11];
      case 203:
         return this.params[10];
      default:
         return -1;
      }
   }

   public final int getValueG() {
      switch(type) {
      case 201:
      case 204:
         return this.params[12];
      case 203:
         return this.params[11];
      default:
         return -1;
      }
   }

   public final int getValueH() {
      switch(type) {
      case 201:
      case 204:
         return this.params[13];
      case 203:
         return this.params[12];
      default:
         return -1;
      }
   }

   public final int getValueI() {
      switch(type) {
      case 201:
      case 204:
         return this.params[14];
      case 203:
         return this.params[13];
      default:
         return -1;
      }
   }

   public final int getValueJ() {
      switch(type) {
      case 201:
      case 204:
         return this.params[15];
      case 203:
         return this.params[14];
      default:
         return -1;
      }
   }

   /**
    * Returns params 1 for types 201, 203, 204 and 205 and 0 for any other type, unlike the
    * getValue methods, which give -1.
    */
   public final int getFirst() {
      switch(type) {
      case 201:
      case 204:
      case 205:
         return this.params[1];
      case 203:
         return this.params[1];
      default:
         return 0;
      }
   }

   /**
    * Gives the sprite a cell once, starting at a random offset from base.
    */
   public static void ensureCell(Sprite target, int base, int range) {
      // Runs only while the sprite has no cell, so later calls keep the first cell and its start.
      if(target.auraEffect == null) {
         // A range of zero or less clamps the divisor to 1, so start equals base. With base 4,
         // range 3 and a non-negative random value, start is 4, 5 or 6.
         int divisor = Game.max(1, range);
         int start = base + Game.nextRandom() % divisor;
         target.auraEffect = new Cell();
         target.auraEffect.begin(target, Game.sheets[1], false, start, start, 16);
      }

   }

   public final void attachText(Sprite target) {
      // Replaces any overlay the sprite already had with one that shows this action's label.
      target.overlay = FloatingText.createWithFont(target, Game.sheets[1], true, text, 16);
   }

   /**
    * Spawns the type 201 variant 20 action on team 3 at a random direction and distance from the
    * view centre. It is aimed by the angle from that point to the player.
    */
   static void spawnRandom(int count) {
      Action action = find(201, 20);
      int cx = (Game.viewRect[0] + Game.viewRect[2]) / 2;
      int cy = (Game.viewRect[1] + Game.viewRect[3]) / 2;
      int n = 0;
      while(n < 1) {
         int angle = Game.randomRange(0, Game.FULL_TURN);
         int dist = Game.randomRange(0, 800);
         int x = cx + Game.cos(angle) * dist;
         int y = cy + Game.sin(angle) * dist;
         // Result 2 from the line-rectangle test sends the spawn to where the line leaves the
         // view. The zone is still taken from the random point.
         if(Game.clipLine(cx, cy, x, y, Game.viewRect[0], Game.viewRect[1], Game.viewRect[2] - Game.viewRect[0], Game.viewRect[3] - Game.viewRect[1]) == 2) {
            action.run(Game.clipPoints[0][0], Game.clipPoints[0][1], Sprite.angleToSprite(x, y, Sprite.player), 3, 0, 0);
         } else {
            action.run(x, y, Sprite.angleToSprite(x, y, Sprite.player), 3, 0, 0);
         }
         n++;
      }

   }

   final boolean isRangeType() {
      return this.type == 201 && this.variant >= 3 && this.variant <= 10;
   }

   final boolean isKnockback() {
      // Also true for negative variants, as only the upper bound is tested.
      return this.type == 201 && this.variant < 3;
   }

   final boolean isPiercing() {
      return this.type == 203;
   }

   /**
    * Picks by variant: 0 tries tryHeal, 1 tryRestoreMana and 2 tryCure. Each plays its own sound
    * only when the sprite method reports success. Other variants return false without any call.
    */
   final boolean checkCondition(Sprite sprite) {
      boolean applied;
      switch(variant) {
      case 0:
         applied = sprite.tryHeal();
         if(applied) {
            Game.playSound(29);
         }

         return applied;
      case 1:
         applied = sprite.tryRestoreMana();
         if(applied) {
            Game.playSound(28);
         }

         return applied;
      case 2:
         applied = sprite.tryCure();
         if(applied) {
            Game.playSound(30);
         }

         return applied;
      default:
         return false;
      }
   }
}
