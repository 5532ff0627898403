/** The hero's party and belongings. */
public final class Player {
   private static Player instance;
   public static Unit hero;
   public static Unit companion;
   public static int money, exp, level = 1, mana, maxMana = 1;
   // bag[type][slot] item cells {type, id, count, level, sockets, gems...}; type 0 unused
   public static short[][][] bag;
   public static short[][] equipped = new short[5][5];
   // {type, id, cooldown}; type 8 is a skill
   public static short[][] quickSlots = new short[4][3];
   public static int skillFlags;
   public static byte[] skillLevels = new byte[0];
   // the hero's state of the sheet: 0 stand, 1 walk, 2 attack, 3 hurt
   public static byte battleState;

   static {
      // reset sizes skillLevels from World.skills, so World.skills must be set when Player is
      // first used.
      reset();
   }

   public static Player getInstance() {
      if (instance == null) {
         instance = new Player();
      }
      return instance;
   }

   /** A fresh level-1 hero: stats, empty bag and equipment, skills at level 1, no money. */
   public static void reset() {
      hero = new Unit();
      companion = null;
      money = 0;
      exp = 0;
      level = 1;
      skillFlags = 0;
      skillLevels = new byte[World.skills.length];
      for (int i = 0; i < skillLevels.length; i++) {
         skillLevels[i] = 1;
      }
      quickSlots = new short[4][3];
      getInstance().initItems();
      hero.recalcStats();
      // Hp is filled only after recalcStats, so stat 5 is the maximum for the new stats.
      hero.hp = hero.getStat((byte) 5);
      mana = maxMana;
   }

   /**
    * State 1 of GameManager: the story pages, the shop or the world map while they show; else
    * the revive offer at 0 hp, the menus, the quick slots, then fire (talk, chest or attack) or
    * a step.
    */
   public void update() {
      GameScene scene = GameScene.getInstance();
      GameManager game = GameManager.getInstance();
      if (GameScene.storyActive) {
         scene.updateAnimation();
         return;
      }
      if (GameManager.showShop) {
         scene.updateShop();
         return;
      }
      if (GameManager.showMap) {
         if (scene.selectMapNode() >= 0) {
            game.setState(0);
         }
         return;
      }
      // At 0 hp the revive offer comes before any menu or key.
      if (hero.hp <= 0) {
         Billing.getInstance().open(Billing.reviveEntry, 1);
         GameManager.showBilling = true;
         game.setState(3);
         return;
      }
      GameCanvas.getInstance().updateHoldState();
      if (GameCanvas.consumeKey(4096)) {
         game.setState(2);
         return;
      }
      if (GameCanvas.consumeKey(8192)) {
         scene.resetCursor();
         game.setState(7);
         return;
      }
      if (GameCanvas.consumeKey(512)) {
         scene.openTasks();
         game.setState(3);
         return;
      }
      // Each of the four slot keys is handled in the same frame.
      for (int i = 0; i < 4; i++) {
         if (GameCanvas.consumeKey(32 << i)) {
            useSlot(quickSlots[i]);
         }
      }
      // A running timer blocks fire and steps, but not menus or quick slots.
      if (hero.timer > 0) {
         return;
      }
      if (GameCanvas.isKeyDown(16 | 16384)) {
         fire();
         return;
      }
      // When several arrow keys are held, key 8 wins, then 4, 2 and 1.
      int dir = GameCanvas.isKeyDown(8) ? 2 : GameCanvas.isKeyDown(4) ? 0 : GameCanvas.isKeyDown(2) ? 1 : GameCanvas.isKeyDown(1) ? 3 : -1;
      if (dir < 0) {
         if (battleState == 1) {
            changeStatus((byte) 0);
         }
         return;
      }
      hero.setDirection((byte) dir);
      if (battleState != 1) {
         changeStatus((byte) 1);
      }
      // A step moves DX, DY scaled by 4.
      hero.step(Unit.DX[dir] << 2, Unit.DY[dir] << 2);
   }

   /** Talks to the NPC in front, offers the chest in front, or strikes what is in front. */
   private void fire() {
      for (int i = 0; i < GameManager.unitCount; i++) {
         Unit u = GameManager.units[i];
         // Facing a scripted NPC within 28 ends fire even without key 16. Holding 16384 alone
         // never strikes an NPC.
         if (u.side == 0 && u.script >= 0 && hero.facing(u, 28)) {
            if (GameCanvas.consumeKey(16)) {
               ScriptRunner.getInstance().start(u.script);
            }
            return;
         }
      }
      // The chest is looked for 16 pixels ahead in the facing direction.
      Card card = EntityManager.getInstance().cardAt(hero.x + (Unit.DX[hero.direction] << 4), hero.y + (Unit.DY[hero.direction] << 4));
      if (card != null && !World.chestOpened[card.chestIndex]) {
         if (GameCanvas.consumeKey(16)) {
            GameManager.getInstance().offerChest(card);
         }
         return;
      }
      changeStatus((byte) 2);
      for (int i = GameManager.unitCount - 1; i >= 0; i--) {
         Unit u = GameManager.units[i];
         if (Unit.isHostile(hero.side, u.side) && hero.facing(u, 32)) {
            strike(u, 100, 0);
         }
      }
   }

   /** A blow of the hero: damage, spark, combo, shake, the struck one's life bar, rage (mana). */
   private void strike(Unit u, int power, int effect) {
      hero.hit(u, power);
      GameManager game = GameManager.getInstance();
      game.addAnimation(6, effect, 0, u.x, u.y - 16, 0, -1);
      game.addCombo();
      game.shakeFrames = 3;
      game.setProgress(u.hp, u.getStat((byte) 5));
      // Each blow gives 2 mana, capped at maxMana.
      mana = mana + 2 > maxMana ? maxMana : mana + 2;
   }

   /**
    * A quick slot: a skill (type 8) costs its mana and strikes every foe within its range, an
    * item is used; either starts the slot's cooldown.
    */
   private void useSlot(short[] slot) {
      // A slot with cooldown left does nothing.
      if (slot[2] > 0) {
         return;
      }
      switch (slot[0]) {
         case 0:
            return;
         case 8:
            short[] skill = World.skills[slot[1]];
            if (mana < skill[2]) {
               return;
            }
            mana -= skill[2];
            changeStatus((byte) 2);
            for (int i = GameManager.unitCount - 1; i >= 0; i--) {
               Unit u = GameManager.units[i];
               if (Unit.isHostile(hero.side, u.side) && hero.distanceTo(u) <= skill[4]) {
                  // Power grows by 10 a level above 1. Base 120 at level 3 gives 140. The effect
                  // cycles through 1..3 by skill id.
                  strike(u, skill[3] + (skillLevels[slot[1]] - 1) * 10, 1 + slot[1] % 3);
               }
            }
            // Mana is spent and the cooldown set even if no foe was in range.
            slot[2] = skill[6];
            return;
         default:
            if (countItems(slot[0], slot[1]) > 0) {
               useItem(slot[0], slot[1]);
               // An item starts the cooldown only if one was actually used.
               slot[2] = 50;
            }
            return;
      }
   }

   /** The hero's state of the sheet: 2 attack lasts 8 frames, the others until changed. */
   public void changeStatus(byte status) {
      // Only attack gets a timer. Stand, walk and hurt stay until the next change.
      hero.setState(status, status == 2 ? 8 : 0);
   }

   public void initItems() {
      // The bag has 6 types of 24 cells, each an empty cell of count 0. Type 0 stays unused.
      bag = new short[6][24][];
      for (int t = 0; t < bag.length; t++) {
         for (int i = 0; i < bag[t].length; i++) {
            bag[t][i] = new short[5];
         }
      }
      equipped = new short[5][5];
   }

   public static int expToNext() {
      // Level 1 needs 100, level 2 needs 300, and level 3 needs 600.
      return level * (level + 1) * 50;
   }

   /** Exp past expToNext raises the level: stats up, hp and mana full, a notice. */
   public static void addExp(int amount) {
      exp += amount;
      // A large gain can raise several levels. Each pass uses the threshold of the new level.
      while (exp >= expToNext()) {
         exp -= expToNext();
         level++;
         hero.recalcStats();
         hero.hp = hero.getStat((byte) 5);
         mana = maxMana;
         GameManager.getInstance().queueEvent(new short[] {6});
      }
   }

   public static void addMoney(int amount) {
      money += amount;
   }

   /** Type 5 stacks on a cell of the same id; equipment takes a free slot for each piece. */
   public void addItem(short[] cell) {
      short[][] cells = bag[cell[0]];
      if (cell[0] == 5) {
         for (int i = 0; i < cells.length; i++) {
            // Only cells with a count take part in stacking, so emptied cells never match.
            if (cells[i][2] > 0 && cells[i][1] == cell[1]) {
               cells[i][2] += cell[2];
               return;
            }
         }
      }
      int pieces = cell[0] == 5 ? 1 : cell[2];
      for (int i = 0; i < cells.length && pieces > 0; i++) {
         if (cells[i][2] == 0) {
            // A new type 5 stack stores the caller's array itself. Equipment gets a copy of count
            // 1 per piece.
            cells[i] = cell;
            if (cell[0] != 5) {
               cells[i] = new short[cell.length];
               System.arraycopy(cell, 0, cells[i], 0, cell.length);
               cells[i][2] = 1;
            }
            pieces--;
         }
      }
   }

   /** Takes count of an item from the bag; emptied cells close up. */
   public void removeItem(int type, int id, int count) {
      short[][] cells = bag[type];
      for (int i = 0; i < cells.length && count > 0; i++) {
         // The loop stays on cell i because closing up moves the next cell into i, and that cell
         // is checked too.
         while (cells[i][2] > 0 && cells[i][1] == id && count > 0) {
            int taken = cells[i][2] < count ? cells[i][2] : count;
            cells[i][2] -= taken;
            count -= taken;
            if (cells[i][2] == 0) {
               // Closing up keeps used cells packed at the front, with a fresh empty cell at the
               // end.
               System.arraycopy(cells, i + 1, cells, i, cells.length - i - 1);
               cells[cells.length - 1] = new short[5];
            }
         }
      }
   }

   public boolean hasItem(int type, int id, int count) {
      return countItems(type, id) >= count;
   }

   public static int countItems(int type, int id) {
      int count = 0;
      for (int i = 0; i < bag[type].length; i++) {
         // Empty cells have count 0, so a match on their id adds nothing.
         if (bag[type][i][1] == id) {
            count += bag[type][i][2];
         }
      }
      return count;
   }

   /** Puts on a piece from the bag; the piece worn before takes its place. */
   public void equip(short[] cell) {
      short[][] cells = bag[cell[0]];
      for (int i = 0; i < cells.length; i++) {
         // This compares identity, so cell must be the very array held in the bag.
         if (cells[i] == cell) {
            cells[i] = equipped[cell[0]];
            // If nothing was worn, the empty cell is removed and the bag closes up.
            if (cells[i][0] == 0) {
               System.arraycopy(cells, i + 1, cells, i, cells.length - i - 1);
               cells[cells.length - 1] = new short[5];
            }
            break;
         }
      }
      // The piece is worn even if it was not found in the bag.
      equipped[cell[0]] = cell;
      hero.recalcStats();
   }

   /** A usable item: stat 5 of its stats heals hp, stat 8 mana; one is used up. */
   public void useItem(int type, int id) {
      short[] item = ItemData.items[type][id];
      // Field 5 is the stat count, and the stat pairs start at field 6.
      for (int i = 0; i < item[5]; i++) {
         switch (item[6 + 2 * i]) {
            case 5:
               hero.hp += item[7 + 2 * i];
               break;
            case 8:
               mana += item[7 + 2 * i];
               break;
         }
      }
      // Hp and mana are capped only after every stat applies.
      hero.hp = hero.hp > hero.getStat((byte) 5) ? hero.getStat((byte) 5) : hero.hp;
      mana = mana > maxMana ? maxMana : mana;
      // The item is used up even if it restored nothing.
      removeItem(type, id, 1);
   }

   public static void setShortcut(int slot, int type, int id) {
      quickSlots[slot][0] = (short) type;
      quickSlots[slot][1] = (short) id;
      // A new shortcut starts ready, with no cooldown.
      quickSlots[slot][2] = 0;
   }
}
