/**
 * Item tables (World.init reads them from /s/w.hy): items[type][id] = {icon, level needed, price
 * unit, icon back, kind, stat count, stat id, value, stat id, value...}; types 1..4 are weapons,
 * helmets, armour and accessories, type 5 potions (kind 0), gems (kind 1) and things described
 * by gemTexts[field 6] (kind 2, as item 5/4, the star jade the star-jade merchant takes).
 */
public final class ItemData {
   public static short[][][] items = new short[6][0][];
   public static short[][][] names = new short[6][0][];
   public static short[][] gemTexts = new short[0][];
   // [0] monsters, [1] bosses and NPCs
   public static short[][][] monsterNames = new short[2][0][];

   /** The quality colour of the name: white, green from level 5, blue from level 10. */
   public static int color(int type, int id) {
      int level = items[type][id][1];
      // Field 1 is the level needed. Level 7 gives green, and level 10 or more gives blue.
      return level >= 10 ? 0x5AA0FF : level >= 5 ? 0x50E050 : 0xFFFFFF;
   }

   /** A new item cell {type, id, count, level, sockets}. */
   public static short[] create(int type, int id, int count) {
      // A new cell starts at level 0 with no sockets.
      return new short[] {(short) type, (short) id, (short) count, 0, 0};
   }

   /** Money to enhance the item to level. */
   public static int upgradeCost(int type, int id, int level) {
      // With a price unit of 3, enhancing to level 2 costs 3 * 10 * 2 = 60.
      return items[type][id][2] * 10 * level;
   }

   /** Money to punch the item's socket number sockets. */
   public static int socketCost(int type, int id, int sockets) {
      // Each further socket costs twice an enhancement step of the same number: price unit 3,
      // socket 2 costs 120.
      return items[type][id][2] * 20 * sockets;
   }

   /** A stat of an item enhanced to level: a quarter of (base + 2) more each level. */
   public static int statValue(int stat, int base, int level) {
      // Integer division applies. Base 10 at level 2 gives 10 + 12 * 2 / 4 = 16, and at level 0
      // the base is returned unchanged.
      return base + (base + 2) * level / 4;
   }

   /** Gives the contents of chest number chest and tells so. */
   public static void addItem(int chest, Card card) {
      int count = 0;
      for (int i = 0; i < World.chestContents[chest].length; i++) {
         short[] content = World.chestContents[chest][i];
         Player.getInstance().addItem(create(content[0], content[1], content[2]));
         // The toast counts every piece given, not the number of rows.
         count += content[2];
      }
      // The toast stays for 40 frames.
      MessageBox.getInstance().showText("\u83b7\u5f97" + count + "\u4ef6\u7269\u54c1", 40);
   }
}
