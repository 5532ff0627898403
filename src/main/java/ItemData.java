/**
 * Item tables: items[type][id] = {icon, level needed, price unit, icon back, kind, stat count,
 * stat id, value, stat id, value...}; types 1..4 are equipment, 5 consumables, gems and the like.
 */
public final class ItemData {
   public static short[][][] items = new short[6][0][];
   public static short[][][] names = new short[6][0][];
   public static short[][] gemTexts = new short[0][];
   public static short[][][] monsterNames = new short[2][0][];

   public static int color(int type, int id) {
      return 0xFFFFFF;
   }

   /** A new item cell {type, id, count, level, sockets}. */
   public static short[] create(int type, int id, int count) {
      return new short[] {(short) type, (short) id, (short) count, 0, 0};
   }

   public static int upgradeCost(int type, int id, int level) {
      return 0;
   }

   public static int socketCost(int type, int id, int sockets) {
      return 0;
   }

   public static int statValue(int stat, int base, int level) {
      return base;
   }

   /** Gives the contents of chest number chest. */
   public static void addItem(int chest, Card card) {
   }
}
