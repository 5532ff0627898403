/** The world's tables and state, its record stores and the map pipeline. */
public final class World {
   private static World instance;
   public static short mapId, currentMapId;
   public static int startX, startY, startDir;
   public static int currentSlot;
   // {used, map id, level} of save slots 1 and 2
   public static short[][] saveSlots = new short[2][3];
   public static int bestScore;
   public static short[][] skills = new short[0][8];
   public static short[][] skillNames, skillTexts, taskNames, taskTexts, mapNames, mapNodes;
   public static byte[] taskStates = new byte[0];
   public static short[][][] shopItems = new short[1][0][2];
   public static short[][][] chestContents = new short[0][0][3];
   public static boolean[] nodeOpen = new boolean[0], chestOpened = new boolean[0];
   public static boolean[] unlocked = new boolean[10];
   public static String areaName = "";
   public static int saveData;
   public static SpriteSheet hudSheet;

   public static World getInstance() {
      if (instance == null) {
         instance = new World();
      }
      return instance;
   }

   public static void init() {
   }

   public static void load() {
   }

   public boolean save(String name) {
      return false;
   }

   public void loadRecord(String name) {
   }

   /** Recomputes the figures of the score upload. */
   public void refreshScore() {
      GameCanvas.updateStatistics();
   }

   public void release() {
   }

   public void freeUnused() {
   }

   public static void clearCache() {
   }

   public static void loadMap(int id) {
   }

   public void loadMapData(int id) {
   }

   public static void loadMapGraphics(int id) {
   }

   public static void initActors() {
   }

   public static void initEntities() {
   }
}
