/*
 * Map tests step GameManager through state 0, which must take exactly 11 frames, and the entry
 * script (state 6) into play (state 1), rendering every frame to an off-screen 240×320 image.
 * After a load they check the hero's start, map size, blocking and floors, actors by kind, chest
 * cards, the world map's travel and same-map cases, and a trigger zone that fires only on stepping
 * in. The arena opponent is checked against data put into GameScene's private fields by
 * reflection, and item enhancement against its stat and cost curves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mbox.cp.PlayerInfo;

/** Map loading through GameManager state 0, world map travel, trigger zones, the arena. */
public class WorldTest {
   private static Graphics g;
   private static GameManager scene;

   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.boot();
      scene = GameManager.getInstance();
      g = Image.createImage(240, 320).getGraphics();
   }

   @Before
   public void freshWorld() {
      World.init();
      Player.reset();
      World.taskStates[0] = 1; // intro story seen
      GameManager.showMessage = GameManager.showShop = GameManager.showMap = false;
      GameScene.storyActive = false;
   }

   /**
    * One frame as the loop runs it, with the keys held for that frame only.
    */
   private static void frame(int keys) {
      GameCanvas.keyState = keys;
      scene.update();
      scene.render(g);
   }

   /** Loads a map with the hero's start at (x, y, dir): state 0 step by step, the entry script, play. */
   private static void load(int map, int x, int y, int dir) {
      World.mapId = (short) map;
      // Must be set before state 0 starts, since loading places the hero from these values.
      World.startX = x;
      World.startY = y;
      World.startDir = dir;
      scene.setState(0);
      runLoad();
   }

   private static void runLoad() {
      int steps = 0;
      // No cap on this loop: a load that stays in state 0 hangs the test.
      while (GameManager.state == 0) {
         frame(0);
         steps++;
      }
      assertEquals(11, steps); // steps 0..10, a frame each
      assertEquals(6, GameManager.state); // the entry script
      for (int i = 0; i < 100 && GameManager.state == 6; i++) {
         frame(0);
      }
      assertEquals(1, GameManager.state);
   }

   private static int countKind(int kind) {
      int n = 0;
      for (int i = 0; i < GameManager.unitCount; i++) {
         // The hero is skipped, so the counts are other actors only.
         if (GameManager.units[i] != Player.hero && GameManager.units[i].kind == kind) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void loadingAMapRunsIntoPlayWithItsActorsAndEntities() {
      // Chest 0 was opened before, so after loading it must show state 7.
      World.chestOpened[0] = true;
      load(1, 64, 240, 3);
      assertEquals(1, World.currentMapId);
      assertEquals(64, Player.hero.x);
      assertEquals(240, Player.hero.y);
      assertEquals(3, Player.hero.direction);
      assertEquals(1, World.music); // the field's music
      assertEquals("\u57ce\u5916\u8352\u91ce", World.areaName);
      TileMap map = TileMap.getInstance();
      // At 16 pixels per tile the field is 40 × 30 tiles, and 24 × 16 + 8 below is the centre of
      // tile (24, 4).
      assertEquals(640, map.width);
      assertEquals(480, map.height);
      // the hero and the field's four monsters
      assertEquals(5, GameManager.unitCount);
      assertSame(Player.hero, GameManager.units[0]);
      assertEquals(4, countKind(1));
      // the chest (opened before, so it shows open) and the exit zone
      EntityManager entities = EntityManager.getInstance();
      assertEquals(2, entities.count);
      Card chest = entities.entities[0];
      assertEquals(0, chest.kind);
      assertEquals(7, chest.state);
      // cardAt hit-tests the chest's area: 10 px right of and 8 px above its position hits, 30 px
      // right misses.
      assertSame(chest, entities.cardAt(chest.x + 10, chest.y - 8));
      assertNull(entities.cardAt(chest.x + 30, chest.y));
      assertEquals(1, entities.entities[1].kind);
      // walls, water and the outside block; raised ground is floor 1
      assertTrue(map.isBlocked(8, 100));
      // A point left of the map edge counts as blocked.
      assertTrue(map.isBlocked(-1, 240));
      assertTrue(map.isBlocked(24 * 16 + 8, 4 * 16 + 8));
      assertFalse(map.isBlocked(64, 240));
      assertEquals(1, map.floorAt(16 * 16, 8 * 16));
      assertEquals(0, map.floorAt(64, 240));
   }

   @Test
   public void aNewMapReplacesTheOldOnesActors() {
      load(2, 160, 336, 2);
      assertEquals(1, countKind(2)); // the boss
      load(0, 240, 440, 2);
      assertEquals(0, countKind(1) + countKind(2));
      assertEquals(4, countKind(0)); // the town's NPCs
      // Loading town 0 a second time leaves the count at 6, so the companion is not added twice.
      assertEquals(6, GameManager.objectCount); // with the hero and the companion, who joins once
      assertEquals(0, EntityManager.getInstance().count);
      load(0, 240, 440, 2);
      assertEquals(6, GameManager.objectCount);
   }

   @Test
   public void worldMapTravelLoadsTheChosenMap() {
      load(0, 240, 440, 2);
      GameScene.getInstance().initLevelSelect();
      assertTrue(GameManager.showMap);
      // Key bit 4 moves the cursor to the next open node; 4112 chooses it.
      frame(4); // the next open node: the field
      frame(4112);
      assertFalse(GameManager.showMap);
      assertEquals(0, GameManager.state);
      // Travel starts a normal load, which must also take 11 steps.
      runLoad();
      assertEquals(1, World.currentMapId);
      // the hero arrives at the node's position
      assertEquals(World.mapNodes[1][1], Player.hero.x);
      assertEquals(World.mapNodes[1][2], Player.hero.y);
      assertEquals(4, countKind(1));
   }

   @Test
   public void choosingTheCurrentMapLoadsNothing() {
      load(0, 240, 440, 2);
      GameScene.getInstance().initLevelSelect();
      // The cursor starts on the current map's node, so 4112 picks it at once.
      frame(4112); // the current map's node comes first
      assertFalse(GameManager.showMap);
      // The map closes without a load: state stays 1 and the hero keeps his position.
      assertEquals(1, GameManager.state);
      assertEquals(0, World.mapId);
      assertEquals(240, Player.hero.x);
      assertEquals(440, Player.hero.y);
   }

   @Test
   public void aTriggerZoneRunsItsScriptWhenTheHeroStepsIn() {
      // starting inside the exit zone does not fire it
      load(1, 24, 240, 3);
      // Two frames while standing in the zone from the start: nothing fires.
      frame(0);
      frame(0);
      assertFalse(GameManager.showMap);
      Player.hero.setPosition(64, 240);
      frame(0);
      // Stepping out to x=64 and back into x=24 is an entry, which queues the zone's script.
      Player.hero.setPosition(24, 240);
      frame(0);
      assertTrue(ScriptRunner.pending);
      // The queued script runs on the next frame.
      frame(0);
      assertTrue(GameManager.showMap); // the exit's script opens the world map
   }

   @Test
   public void theArenaOpponentTakesTheChosenOpponentsLevelStatsAndName() throws Exception {
      PlayerInfo rival = new PlayerInfo();
      rival.nickName = "rival";
      int[] data = new int[23];
      data[0] = 7;
      data[10] = 300; // field 10 is max hp (getOpponentData drops fields 1..5)
      set("players", new PlayerInfo[] {rival});
      set("playerIndex", new Integer(0));
      set("opponentData", data);
      load(71, 120, 260, 2);
      Unit opponent = null;
      // Opponent stays null without a kind 3 unit, and the assertions then fail with a
      // NullPointerException.
      for (int i = 0; i < GameManager.unitCount; i++) {
         if (GameManager.units[i].kind == 3) {
            opponent = GameManager.units[i];
         }
      }
      assertEquals(7, opponent.level);
      assertEquals("rival", opponent.name);
      assertEquals(300, opponent.hp);
   }

   @Test
   public void enhancingRaisesStatsAndCosts() {
      short[] sword = ItemData.items[1][0];
      // statValue(stat, base, enhance level) returns the base at level 0 and rises with each
      // level, as do the enhance and socket costs.
      assertEquals(sword[7], ItemData.statValue(sword[6], sword[7], 0));
      assertTrue(ItemData.statValue(sword[6], sword[7], 1) > sword[7]);
      assertTrue(ItemData.statValue(sword[6], sword[7], 3) > ItemData.statValue(sword[6], sword[7], 2));
      assertTrue(ItemData.upgradeCost(1, 0, 2) > ItemData.upgradeCost(1, 0, 1));
      assertTrue(ItemData.socketCost(1, 0, 2) > ItemData.socketCost(1, 0, 1));
   }

   private static void set(String name, Object value) throws Exception {
      // getDeclaredField finds private fields, and setAccessible lets the test write them on the
      // GameScene singleton.
      Field field = GameScene.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(GameScene.getInstance(), value);
   }
}
