/** The hero's party and belongings. */
public final class Player {
   private static Player instance;
   public static Unit hero = new Unit();
   public static Unit companion;
   public static int money, exp, level = 1, mana, maxMana = 1;
   // bag[type][slot] item cells {type, id, count, level, sockets, gems...}; type 0 unused
   public static short[][][] bag;
   public static short[][] equipped = new short[5][5];
   // {type, id, cooldown}; type 8 is a skill
   public static short[][] quickSlots = new short[4][3];
   public static int skillFlags;
   public static byte[] skillLevels = new byte[0];
   public static byte battleState;

   public static Player getInstance() {
      if (instance == null) {
         instance = new Player();
      }
      return instance;
   }

   public void update() {
   }

   public void changeStatus(byte status) {
   }

   public void initItems() {
   }

   public static int expToNext() {
      return 1;
   }

   public static void addExp(int amount) {
   }

   public static void addMoney(int amount) {
   }

   public void addItem(short[] cell) {
   }

   public void removeItem(int type, int id, int count) {
   }

   public boolean hasItem(int type, int id, int count) {
      return false;
   }

   public static int countItems(int type, int id) {
      return 0;
   }

   public void equip(short[] cell) {
   }

   public void useItem(int type, int id) {
   }

   public static void setShortcut(int slot, int type, int id) {
   }
}
