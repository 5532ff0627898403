import javax.microedition.lcdui.Graphics;

/**
 * A living actor: the hero, the companion, an NPC, a monster, a boss or the challenge opponent.
 * stats[] (getStat reads them): 0..4 attributes, 5 max hp, 6 attack, 7 defence, 8 max mana,
 * 9..17 further stats (from items and gems only).
 */
public class Unit extends Actor {
   // one step in each direction: 0 down, 1 left, 2 up, 3 right
   public static final int[] DX = {0, -1, 0, 1}, DY = {1, 0, -1, 0};
   private static final String[] paths = {"/u/hero", "/u/mon", "/u/npc"};
   private static SpriteSheet[] sheets = new SpriteSheet[3];

   public byte side;
   public int hp;
   public int energy;
   public int direction;
   public int[] stats = new int[18];
   // the map actor row: kind 0 NPC, 1 monster, 2 boss, 3 challenge opponent, 4 companion
   public int kind, type, id, level = 1, script = -1, flag;
   public String name;
   // state of the sheet (0 stand, 1 walk, 2 attack, 3 hurt); timer frames until it ends
   public int state, timer;
   private int cooldown; // frames until the next attack of a monster or the companion
   private int look; // index of the sheet in paths

   /** The hero. */
   public Unit() {
      // The hero, and every map actor before its row is applied, starts on side 1.
      isUnit = true;
      side = 1;
      recalcStats();
      hp = stats[5];
   }

   /** An actor of the map from its row {kind, type, id, x, y, dir, level, script, flag}. */
   public Unit(short[] row) {
      // this() computes level-1 stats. They are computed again below once kind and level are set.
      this();
      kind = row[0];
      type = row[1];
      id = row[2];
      x = row[3];
      y = row[4];
      direction = row[5];
      level = row[6];
      script = row[7];
      flag = row[8];
      switch (kind) {
         case 0:
            side = 0;
            look = 2;
            break;
         case 3:
            side = 2;
            look = 2;
            break;
         case 4:
            energy = 50;
            // The companion keeps side 1 from this() and the hero's sheet (look 0).
            Player.companion = this;
            break;
         default:
            side = 2;
            look = 1;
            break;
      }
      recalcStats();
      hp = stats[5];
      setAnimation(getFacingAnimation(0));
      placeOnMap();
   }

   public static boolean isHostile(byte side, byte other) {
      // Side 0 is never hostile. Units on the same side are never hostile to each other.
      return side != 0 && other != 0 && side != other;
   }

   public int getStat(byte stat) {
      return stats[stat];
   }

   public int distanceTo(Unit other) {
      return Math.abs(other.x - x) + Math.abs(other.y - y);
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void setDirection(byte direction) {
      this.direction = direction;
      setAnimation(getFacingAnimation(state));
   }

   public void setAnimation(int animation) {
      if (animation != this.animation) {
         this.animation = animation;
         // The frame resets only on a real change, so calling this every frame keeps the animation
         // running.
         frame = 0;
      }
   }

   /** The sheet's action of a state in the current direction. */
   public int getFacingAnimation(int state) {
      // Actions come four per state, by direction: attack (2) facing left (1) is action 9.
      return state * 4 + direction;
   }

   public void placeOnMap() {
      floor = TileMap.getInstance().floorAt(x, y);
   }

   public void resetState() {
      setState(0, 0);
      cooldown = 0;
   }

   /** Enters a state of the sheet for some frames (0 = until changed); the hero's is Player.battleState. */
   public void setState(int state, int frames) {
      this.state = state;
      timer = frames;
      setAnimation(getFacingAnimation(state));
      if (this == Player.hero) {
         Player.battleState = (byte) state;
      }
   }

   /**
    * Stats from the level; the hero adds its equipped items with their gems, then the attributes
    * and the passive skills (percent of a stat per skill level). Monsters are weaker, bosses
    * (kind 2) four times as tough.
    */
   public void recalcStats() {
      boolean isHero = this == Player.hero;
      if (isHero) {
         level = Player.level;
      }
      for (int i = 0; i < stats.length; i++) {
         // At level 1, attributes are 5, max hp 100, attack 11, defence 5 and max mana 50, before
         // the attributes add in.
         stats[i] = i < 5 ? 4 + level : 0;
      }
      stats[5] = 80 + level * 20;
      stats[6] = 8 + level * 3;
      stats[7] = 3 + level * 2;
      stats[8] = 40 + level * 10;
      if (isHero) {
         // Equipment slots 1..4. cell[0] != 0 marks a used slot, cell[1] is the item, cell[3] its
         // level, and cell[5..] its gems.
         for (int t = 1; t < 5; t++) {
            short[] cell = Player.equipped[t];
            if (cell[0] == 0) {
               continue;
            }
            addStats(ItemData.items[t][cell[1]], cell[3]);
            for (int s = 5; s < cell.length; s++) {
               if (cell[s] != 0) {
                  addStats(ItemData.items[5][cell[s]], 0);
               }
            }
         }
      }
      // Attribute 2 adds 4 hp per point: 5 points at level 1 make max hp 120.
      stats[5] += stats[2] * 4;
      stats[6] += stats[0];
      stats[7] += stats[1];
      stats[8] += stats[3] * 2;
      if (isHero) {
         for (int s = 0; s < Player.skillLevels.length; s++) {
            short[] skill = World.skills[s];
            // A passive skill has skill[0] == -1. A negative skill[1] requires bit -skill[1] of
            // skillFlags; otherwise skill[1] is the hero level needed.
            if (skill[0] == -1 && (skill[1] < 0 ? (Player.skillFlags & 1 << -skill[1]) != 0 : skill[1] <= Player.level)) {
               // skill[3] percent of stat skill[4] per skill level, rounded down: 120 hp, 5 % and
               // level 2 add 12.
               stats[skill[4]] += stats[skill[4]] * skill[3] * Player.skillLevels[s] / 100;
            }
         }
         Player.maxMana = stats[8];
         // A lower maximum cuts the current mana down to it.
         if (Player.mana > Player.maxMana) {
            Player.mana = Player.maxMana;
         }
      }
      if (side == 2) {
         // Enemies replace hp, attack and defence outright: level 3 gives 65 hp, 260 for a boss.
         stats[5] = (20 + level * 15) * (kind == 2 ? 4 : 1);
         stats[6] = 4 + level * 3;
         stats[7] = level;
      }
      // A lower maximum cuts the current hp down to it.
      if (hp > stats[5]) {
         hp = stats[5];
      }
   }

   private void addStats(short[] item, int itemLevel) {
      // item[5] is the number of {stat, value} pairs that start at item[6].
      for (int i = 0; i < item[5]; i++) {
         stats[item[6 + 2 * i]] += ItemData.statValue(item[6 + 2 * i], item[7 + 2 * i], itemLevel);
      }
   }

   public boolean isAlive() {
      return hp > 0;
   }

   /** Within reach ahead of this unit and at most 20 pixels aside. */
   public boolean facing(Unit u, int reach) {
      int dx = u.x - x, dy = u.y - y;
      // along is the distance ahead along the facing, and the cross term is the distance aside.
      // Facing right, they are dx and |dy|.
      int along = dx * DX[direction] + dy * DY[direction];
      return along >= 0 && along <= reach && Math.abs(dx * DY[direction] - dy * DX[direction]) <= 20;
   }

   /** Moves by (dx, dy) unless a wall is under either side of the feet. */
   public boolean step(int dx, int dy) {
      TileMap map = TileMap.getInstance();
      // The feet are tested 6 pixels left and right of x at the new y.
      if (map.isBlocked(x + dx - 6, y + dy) || map.isBlocked(x + dx + 6, y + dy)) {
         return false;
      }
      x += dx;
      y += dy;
      placeOnMap();
      return true;
   }

   /**
    * Strikes a unit with power percent of the attack, less half its defence (at least 1). It
    * flinches; a monster at 0 hp dies, the companion stops fighting.
    */
   public void hit(Unit target, int power) {
      // Attack 20 at power 100 against defence 10 deals 20 - 5 = 15. A hit never deals less than
      // 1.
      int damage = getStat((byte) 6) * power / 100 - target.getStat((byte) 7) / 2;
      target.hp -= damage < 1 ? 1 : damage;
      // The target flinches for 4 frames.
      target.setState(3, 4);
      if (target.hp <= 0) {
         target.hp = 0;
         // Only enemies die here. The hero and other units are left at 0 hp.
         if (target.side == 2) {
            target.die();
         } else if (target == Player.companion) {
            target.energy = 0;
         }
      }
   }

   /** A monster's death: exp, money, a drop, the notice; a boss's flag and script. */
   private void die() {
      GameManager.getInstance().removeObject(this);
      // A boss gives five times as much: at level 4, 200 exp and 100 money.
      int times = kind == 2 ? 5 : 1;
      Player.addExp(level * 10 * times);
      Player.addMoney(level * 5 * times);
      // A boss drops from item tables 1..4, anything else from table 5, the gems' table.
      int t = kind == 2 ? RandomUtil.range(1, 4) : 5;
      // An empty table drops nothing.
      if (ItemData.items[t].length > 0) {
         Player.getInstance().addItem(ItemData.create(t, RandomUtil.range(0, ItemData.items[t].length - 1), 1));
      }
      GameManager.getInstance().queueEvent(new short[] {4, (short) type, (short) id, 1});
      if (kind == 2) {
         // flag must index World.unlocked.
         World.unlocked[flag] = true;
      }
      // Both bosses and challenge opponents can start a script on death.
      if (kind >= 2 && script >= 0) {
         ScriptRunner.getInstance().start(script);
      }
   }

   /** Turns towards a unit. */
   private void face(Unit u) {
      int dx = u.x - x, dy = u.y - y;
      // When |dx| equals |dy|, it faces vertically.
      setDirection((byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 1 : 3) : (dy < 0 ? 2 : 0)));
   }

   /** Two pixels towards a unit; along the other axis when a wall is in the way. */
   private void walkTo(Unit u) {
      face(u);
      if (state != 1) {
         setState(1, 0);
      }
      // A blocked horizontal move slides vertically towards the unit, and a blocked vertical move
      // slides horizontally.
      if (!step(DX[direction] << 1, DY[direction] << 1)) {
         if ((direction & 1) == 1) {
            step(0, u.y < y ? -2 : 2);
         } else {
            step(u.x < x ? -2 : 2, 0);
         }
      }
   }

   public void update() {
      // A timed state falls back to standing when its timer runs out. Frames 0 means no timer.
      if (timer > 0 && --timer == 0) {
         setState(0, 0);
      }
      // While a timed state such as attack or hurt runs, nothing else happens. Only enemies and
      // the companion act on their own.
      if (timer > 0 || side != 2 && this != Player.companion) {
         return;
      }
      if (cooldown > 0) {
         cooldown--;
      }
      // monsters chase their target within 128 pixels; the companion fights while it has energy
      int t = side == 2 || energy > 0 ? GameManager.findTarget(this) : -1;
      Unit u = t < 0 ? null : GameManager.units[t];
      if (u != null && distanceTo(u) > 128) {
         u = null;
      }
      if (u == null && side == 1) {
         // the companion follows the hero and rests: hp back, then energy back
         if (energy <= 0 && ++hp >= getStat((byte) 5)) {
            hp = getStat((byte) 5);
            energy = 50;
         }
         if (distanceTo(Player.hero) > 32) {
            walkTo(Player.hero);
            return;
         }
      }
      // Within 22 pixels the unit stops and attacks instead of walking.
      if (u == null || distanceTo(u) <= 22) {
         if (state == 1) {
            setState(0, 0);
         }
         if (u != null && cooldown == 0) {
            face(u);
            setState(2, 6);
            hit(u, 100);
            // 24 frames between attacks.
            cooldown = 24;
            if (side == 1) {
               // Each companion attack costs 1 energy, so 50 attacks come before a rest.
               energy--;
            }
         }
         return;
      }
      walkTo(u);
   }

   public void draw(Graphics g) {
      // One sheet per look, shared by all units and loaded on first draw.
      if (sheets[look] == null) {
         sheets[look] = SpriteSheet.load(paths[look]);
      }
      sheet = sheets[look];
      super.draw(g);
   }

   /** A removed unit shifts the later ones in GameManager.units: their indexes follow. */
   public void remove() {
      // Each index is set again to the unit's current place in the array.
      for (int i = 0; i < GameManager.unitCount; i++) {
         GameManager.units[i].index = i;
      }
   }
}
