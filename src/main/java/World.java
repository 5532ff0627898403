import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/** The world's tables and state, its record stores and the map pipeline. */
public final class World {
   private static World instance;
   public static short mapId, currentMapId;
   public static int startX, startY, startDir;
   public static int currentSlot;
   // {used, map id, level} of save slots 1 and 2
   public static short[][] saveSlots = new short[2][3];
   public static int bestScore;
   /**
    * Empty tables until init, so lengths read 0 before any world is loaded.
    */
   public static short[][] skills = new short[0][8];
   public static short[][] skillNames, skillTexts, taskNames, taskTexts, mapNames, mapNodes;
   public static byte[] taskStates = new byte[0];
   public static short[][][] shopItems = new short[1][0][2];
   public static short[][][] chestContents = new short[0][0][3];
   public static boolean[] nodeOpen = new boolean[0], chestOpened = new boolean[0];
   public static boolean[] unlocked = new boolean[10];
   public static String areaName = "";
   public static int music;
   public static SpriteSheet hudSheet;
   // the loaded map's actor rows and entity rows (tools/data.py describes them)
   private static short[][] actors, entities;

   public static World getInstance() {
      if (instance == null) {
         instance = new World();
      }
      return instance;
   }

   /**
    * Reads the tables of /s/w.hy (tools/data.py writes it) and starts a fresh world state: no
    * task begun, the nodes open that the data opens at start, no chest opened, no boss beaten.
    */
   public static void init() {
      try {
         DataInputStream in = new DataInputStream(World.class.getResourceAsStream("/s/w.hy"));
         // The order of the reads must match the order of the tables in /s/w.hy.
         skills = Util.readShorts(in);
         skillNames = Util.readShorts(in);
         skillTexts = Util.readShorts(in);
         taskNames = Util.readShorts(in);
         taskTexts = Util.readShorts(in);
         mapNames = Util.readShorts(in);
         mapNodes = Util.readShorts(in);
         shopItems = split(Util.readShorts(in), 2);
         chestContents = split(Util.readShorts(in), 3);
         // Item types 1..5, each a table of items and a table of names. Slot 0 is not read.
         for (int t = 1; t < 6; t++) {
            ItemData.items[t] = Util.readShorts(in);
            ItemData.names[t] = Util.readShorts(in);
         }
         ItemData.gemTexts = Util.readShorts(in);
         ItemData.monsterNames[0] = Util.readShorts(in);
         ItemData.monsterNames[1] = Util.readShorts(in);
         in.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
      taskStates = new byte[taskNames.length];
      nodeOpen = new boolean[mapNodes.length];
      for (int i = 0; i < mapNodes.length; i++) {
         // Column 3 of a node row says whether the node is open from the start.
         nodeOpen[i] = mapNodes[i][3] != 0;
      }
      chestOpened = new boolean[chestContents.length];
      // A fresh game always has 10 boss flags. A loaded record brings its own length.
      unlocked = new boolean[10];
      hudSheet = SpriteSheet.load("/u/hud");
   }

   /** Cuts each row of a table into cells of n values: {type, id, type, id...} -> {{type, id}...}. */
   private static short[][][] split(short[][] table, int n) {
      short[][][] cells = new short[table.length][][];
      for (int r = 0; r < table.length; r++) {
         // Each row's length must be a multiple of n, or the last index overflows. With n 2, {3,
         // 7, 5, 2} becomes {{3, 7}, {5, 2}}.
         cells[r] = new short[table[r].length / n][n];
         for (int i = 0; i < table[r].length; i++) {
            cells[r][i / n][i % n] = table[r][i];
         }
      }
      return cells;
   }

   /** Reads the summaries of save slots 1 and 2 and the best score from their record stores. */
   public static void load() {
      String[] names = {"s21", "s22", "spl2_qqp"};
      for (int i = 0; i < names.length; i++) {
         try {
            // false: a store that does not exist throws, and the slot counts as empty.
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            if (i < 2) {
               // a slot record starts with its map id and the hero's level
               saveSlots[i] = new short[] {1, in.readShort(), (short) in.readInt()};
            } else {
               bestScore = in.readInt();
            }
         } catch (Exception ex) {
            // no record yet
            if (i < 2) {
               saveSlots[i] = new short[3];
            }
         }
      }
   }

   /**
    * Writes the game state to the record store name ("s21" slot 1, "s22" slot 2) and keeps that
    * slot's summary, or the best score alone to "spl2_qqp". False when the store refused it.
    */
   public boolean save(String name) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The name alone chooses between the full slot format and the best-score format.
         boolean slot = !name.equals("spl2_qqp");
         if (slot) {
            // Every write from here on must match loadRecord's reads in order and type.
            out.writeShort(currentMapId);
            out.writeInt(Player.level);
            out.writeInt(Player.hero.x);
            out.writeInt(Player.hero.y);
            out.writeInt(Player.hero.direction);
            out.writeInt(Player.hero.hp);
            out.writeInt(Player.money);
            out.writeInt(Player.exp);
            out.writeInt(Player.mana);
            out.writeInt(Player.maxMana);
            out.writeInt(Player.skillFlags);
            out.writeBoolean(Player.companion != null);
            // the bag's tables by item type, then equipment, quick slots and quest markers;
            // length -1 stands for a null table or row
            short[][][] tables = new short[Player.bag.length + 3][][];
            System.arraycopy(Player.bag, 0, tables, 0, Player.bag.length);
            tables[tables.length - 3] = Player.equipped;
            tables[tables.length - 2] = Player.quickSlots;
            tables[tables.length - 1] = GameManager.markers;
            out.writeShort(tables.length);
            for (int t = 0; t < tables.length; t++) {
               out.writeShort(tables[t] == null ? -1 : tables[t].length);
               for (int r = 0; tables[t] != null && r < tables[t].length; r++) {
                  out.writeShort(tables[t][r] == null ? -1 : tables[t][r].length);
                  for (int i = 0; tables[t][r] != null && i < tables[t][r].length; i++) {
                     out.writeShort(tables[t][r][i]);
                  }
               }
            }
            out.writeShort(Player.skillLevels.length);
            // Writes the whole array after its length, and loadRecord reads it back with
            // readFully.
            out.write(Player.skillLevels);
            out.writeShort(taskStates.length);
            out.write(taskStates);
            boolean[][] flags = {nodeOpen, chestOpened, unlocked};
            for (int t = 0; t < flags.length; t++) {
               out.writeShort(flags[t].length);
               for (int i = 0; i < flags[t].length; i++) {
                  out.writeBoolean(flags[t][i]);
               }
            }
         } else {
            out.writeInt(bestScore);
         }
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Record stores number records from 1, so the first save adds record 1 and later saves
         // overwrite it.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
         if (slot) {
            // charAt(2) is '1' in "s21" and '2' in "s22", giving summary 0 or 1.
            saveSlots[name.charAt(2) - '1'] = new short[] {1, currentMapId, (short) Player.level};
         }
         return true;
      } catch (Exception ex) {
         // On failure the slot's summary is left unchanged.
         return false;
      }
   }

   /** Reads back the game state save(name) wrote; the next map load starts at its position. */
   public void loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         store.closeRecordStore();
         // The position goes to the start fields. The hero is placed when the map loads.
         mapId = currentMapId = in.readShort();
         Player.level = in.readInt();
         startX = in.readInt();
         startY = in.readInt();
         startDir = in.readInt();
         int hp = in.readInt();
         Player.money = in.readInt();
         Player.exp = in.readInt();
         Player.mana = in.readInt();
         Player.maxMana = in.readInt();
         Player.skillFlags = in.readInt();
         Player.companion = null;
         if (in.readBoolean()) {
            // The companion is rebuilt from a fixed row at the start position.
            new Unit(new short[] {4, 1, 6, (short) startX, (short) startY, 0, 1, -1, 0}); // joins as Player.companion
         }
         short[][][] tables = new short[in.readShort()][][];
         for (int t = 0; t < tables.length; t++) {
            int rows = in.readShort();
            tables[t] = rows < 0 ? null : new short[rows][];
            for (int r = 0; r < rows; r++) {
               int cells = in.readShort();
               tables[t][r] = cells < 0 ? null : new short[cells];
               for (int i = 0; i < cells; i++) {
                  tables[t][r][i] = in.readShort();
               }
            }
         }
         // The tables are split off as save stacked them: the bag first, then the last three.
         Player.bag = new short[tables.length - 3][][];
         System.arraycopy(tables, 0, Player.bag, 0, Player.bag.length);
         Player.equipped = tables[tables.length - 3];
         Player.quickSlots = tables[tables.length - 2];
         GameManager.markers = tables[tables.length - 1];
         in.readFully(Player.skillLevels = new byte[in.readShort()]);
         in.readFully(taskStates = new byte[in.readShort()]);
         boolean[][] flags = new boolean[3][];
         for (int t = 0; t < flags.length; t++) {
            flags[t] = new boolean[in.readShort()];
            for (int i = 0; i < flags[t].length; i++) {
               flags[t][i] = in.readBoolean();
            }
         }
         nodeOpen = flags[0];
         chestOpened = flags[1];
         unlocked = flags[2];
         // Stats are computed only after level, equipment, skill levels and flags are back. hp is
         // set afterwards, from the record.
         Player.hero.recalcStats();
         Player.hero.hp = hp;
      } catch (Exception ex) {
         // no record: the state stays as it is
      }
   }

   /** Recomputes the figures of the score upload. */
   public void refreshScore() {
      GameCanvas.updateStatistics();
   }

   /** Forgets the map's tables, its entities and its actors. */
   public void release() {
      actors = null;
      entities = null;
      EntityManager.getInstance().count = 0;
      // The references are cleared so the previous map's units can be collected.
      for (int i = 0; i < GameManager.unitCount; i++) {
         GameManager.units[i] = null;
      }
      GameManager.unitCount = 0;
      GameManager.objects = null;
      GameManager.objectCount = 0;
   }

   /** Collects what the previous map left behind once the new one's tiles are read. */
   public void freeUnused() {
      GameCanvas.getInstance().collectGarbage();
   }

   /** Drops the cached sheets (loadMapGraphics loads what the next map needs) and collects. */
   public static void clearCache() {
      Card.sheet = null;
      GameCanvas.getInstance().collectGarbage();
   }

   private static DataInputStream open(int id) {
      return new DataInputStream(World.class.getResourceAsStream("/s/m" + id + ".hy"));
   }

   /** Reads the map's header (size, music, start, area name) and its tiles into the TileMap. */
   public static void loadMap(int id) {
      currentMapId = (short) id;
      TileMap map = TileMap.getInstance();
      try {
         DataInputStream in = open(id);
         short[] header = Util.readShorts(in)[0];
         map.tiles = Util.readShorts(in);
         in.close();
         // Header [0] and [1] are in tiles and become pixels: 20 tiles make 320.
         map.width = header[0] << 4;
         map.height = header[1] << 4;
         music = header[2];
         // The area name is the header from index 6 on, one char per short.
         char[] name = new char[header.length - 6];
         for (int i = 0; i < name.length; i++) {
            name[i] = (char) header[6 + i];
         }
         areaName = new String(name);
         // the challenge zone only sets mapId = 71: the hero starts where the arena's header says
         if (id == 71) {
            startX = header[3];
            startY = header[4];
            startDir = header[5];
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Reads the map's actors, entities and scripts (the scripts go to the ScriptRunner) and makes
    * room in GameManager.objects for the actors, the hero and the companion.
    */
   public void loadMapData(int id) {
      try {
         DataInputStream in = open(id);
         // The file is opened again from the start, so both leading tables have to be skipped.
         Util.readShorts(in); // header and tiles: loadMap read them
         Util.readShorts(in);
         actors = Util.readShorts(in);
         entities = Util.readShorts(in);
         ScriptRunner.getInstance().scripts = Util.readShorts(in);
         in.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
      // Two places beyond the map's actors, for the hero and the companion.
      GameManager.objects = new Actor[actors.length + 2];
      GameManager.objectCount = 0;
      GameManager.unitCount = 0;
   }

   /** Loads the chest sheet when the map has a chest; the unit sheets load when first drawn. */
   public static void loadMapGraphics(int id) {
      for (int i = 0; i < entities.length; i++) {
         // Entity kind 0 is a chest. Its sheet loads once, however many chests there are.
         if (entities[i][0] == 0 && Card.sheet == null) {
            Card.sheet = SpriteSheet.load("/u/chest");
         }
      }
   }

   /**
    * The hero, the companion and the map's actors into GameManager; the challenge opponent on map
    * 71 takes its level, stats and name from the opponent chosen in the challenge zone.
    */
   public static void initActors() {
      GameManager scene = GameManager.getInstance();
      scene.addObject(Player.hero);
      if (Player.companion != null) {
         // it arrives with the hero, not where it stood on the last map
         Player.companion.setPosition(startX, startY);
         Player.companion.placeOnMap();
         scene.addObject(Player.companion);
      }
      for (int i = 0; i < actors.length; i++) {
         // the companion joins once and then follows the hero from map to map
         if (actors[i][0] == 4 && Player.companion != null) {
            continue;
         }
         Unit unit = new Unit(actors[i]);
         if (unit.kind == 3 && currentMapId == 71) {
            int[] data = GameScene.getInstance().getOpponentData();
            unit.level = data[0];
            // Entry 0 is the level. Stats are copied from index 1, so stats[0] keeps its
            // level-based value.
            for (int s = 1; s < data.length; s++) {
               unit.stats[s] = data[s];
            }
            unit.name = GameScene.getInstance().getOpponentName();
            // Full hp at the maximum just copied in.
            unit.hp = unit.getStat((byte) 5);
         }
         scene.addObject(unit);
      }
   }

   /** The map's chests and trigger zones into the EntityManager; opened chests show open. */
   public static void initEntities() {
      EntityManager manager = EntityManager.getInstance();
      manager.count = 0;
      for (int i = 0; i < entities.length; i++) {
         Card card = new Card(entities[i]);
         // chestIndex must index chestOpened.
         manager.add(card, card.kind == 0 && chestOpened[card.chestIndex] ? 7 : 0);
      }
      manager.refresh();
   }
}
