import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mbox.cp.PlayerInfo;

/** Map scripts, messages, the NPC shop, quests, chests and story pages. */
public class ScriptTest {
   private static Graphics g;
   private static GameManager scene;

   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.boot();
      // Frames render into an off-screen 240 by 320 image, so the drawing code runs in every test
      // without a visible display.
      g = Image.createImage(240, 320).getGraphics();
      scene = GameManager.getInstance();
   }

   @Before
   public void reset() {
      // The world and hero are static; rebuilding them keeps one test's state out of the next.
      World.init();
      Player.reset();
      // Markers are static too; a new 5 by 4 table keeps a marker set by one test out of the quest
      // test's checks.
      GameManager.markers = new short[5][4];
      GameManager.showMessage = GameManager.showShop = GameManager.showMap = false;
      GameScene.storyActive = false;
      World.taskStates[0] = 1; // intro story seen
   }

   /** One frame as the game loop runs it, with keys held. */
   private static void frame(int keys) {
      // keyState is written directly, so these keys count as held for this whole frame and replace
      // any held before.
      GameCanvas.keyState = keys;
      // Update comes before render, the order the game loop uses.
      scene.update();
      scene.render(g);
   }

   /** Loads a map through GameManager state 0 (11 steps) up to its entry script (state 6). */
   private static void load(int map) {
      World.mapId = (short) map;
      scene.setState(0);
      // State 0 loads in eleven steps, one per frame (0 to 10); if the step count changes, this
      // loop and the assert below must change with it.
      for (int i = 0; i < 11; i++) {
         frame(0);
      }
      assertEquals(6, GameManager.state);
   }

   /** Loads a map and runs its entry script into play. */
   private static void enter(int map) {
      load(map);
      // At most 100 frames, so a script that never ends fails the assert instead of hanging.
      for (int i = 0; i < 100 && GameManager.state == 6; i++) {
         frame(0);
      }
      assertEquals(1, GameManager.state);
   }

   /** Fire in front of the map's NPC that runs the script. */
   private static void press(int script) {
      for (int i = 0; i < GameManager.unitCount; i++) {
         Unit u = GameManager.units[i];
         // Kind 0 marks an NPC. If several match, the last one wins; if none does, the hero stays
         // put and fire is still pressed.
         if (u.kind == 0 && u.script == script) {
            // The hero stands twenty pixels below the NPC, turned to direction 2, the direction
            // these tests use to face a unit above.
            Player.hero.setPosition(u.x, u.y + 20);
            Player.hero.setDirection((byte) 2);
         }
      }
      // Mask 16 is fire, as StartTest's key test shows.
      frame(16);
   }

   /** Talks to the NPC and closes its messages until its script ends. */
   private static void talk(int script) {
      press(script);
      // At most 20 frames. 12304 is 16 | 4096 | 8192, held only while a message shows; no keys are
      // held between messages.
      for (int i = 0; i < 20 && ScriptRunner.pending; i++) {
         frame(GameManager.showMessage ? 12304 : 0);
      }
      assertEquals(1, GameManager.state);
   }

   @Test
   public void entryScriptRunsIntoPlay() {
      load(1);
      assertTrue(GameManager.showToast); // the area name toast
      frame(0);
      assertEquals(6, GameManager.state); // the caption waits
      enter(1);
      assertFalse(ScriptRunner.pending);
      assertTrue(World.nodeOpen[2]); // the field opens the boss area on the world map
   }

   @Test
   public void storyPageRunsToItsEndOnTheFirstVisitOnly() {
      // Task 0 at 0 means the intro story is unseen; reset sets it to 1 for every other test.
      World.taskStates[0] = 0;
      load(0);
      assertTrue(GameScene.storyActive);
      for (int i = 0; i < 200 && GameScene.storyActive; i++) {
         frame(16); // fire held speeds the text up
      }
      assertFalse(GameScene.storyActive);
      // The story's end leaves the entry script in state 6; up to 60 more frames run it into play.
      for (int i = 0; i < 60 && GameManager.state == 6; i++) {
         frame(0);
      }
      assertEquals(1, GameManager.state);
      // Finishing the story records task 0 as 1, which is why the second load shows no story.
      assertEquals(1, World.taskStates[0]);
      load(0);
      assertFalse(GameScene.storyActive);
   }

   @Test
   public void shopkeeperSellsForMoney() {
      enter(0);
      Player.money = 1000;
      press(1);
      // Closing this line (12304, then an empty frame) opens the shop.
      assertEquals(3, GameManager.state); // the shopkeeper's line
      frame(12304);
      frame(0);
      assertTrue(GameManager.showShop);
      short[] item = World.shopItems[0][0];
      // The price is column 2 of the item's row times 20; with 5 in column 2 the item costs 100 of
      // the 1000.
      int price = ItemData.items[item[0]][item[1]][2] * 20;
      int before = Player.countItems(item[0], item[1]);
      frame(4112); // choose the first item
      frame(4112); // buy one
      assertEquals(1000 - price, Player.money);
      assertEquals(before + 1, Player.countItems(item[0], item[1]));
      frame(12304);
      frame(8192); // leave the shop
      frame(0);
      assertFalse(GameManager.showShop);
      assertFalse(ScriptRunner.pending);
   }

   @Test
   public void starJadeMerchantTakesItem54NotMoney() {
      enter(0);
      Player.money = 1000;
      talk(2);
      assertTrue(GameManager.showShop);
      // This stock's price column counts item (5, 4), not money; without any, the buy only shows a
      // message.
      short[] item = World.shopItems[2][0];
      frame(4112);
      frame(4112);
      assertTrue(GameManager.showMessage); // not enough star jade
      assertEquals(0, Player.countItems(item[0], item[1]));
      frame(12304);
      // With 100 of item (5, 4), the same two presses buy one. With 30 in the price column, 70 are
      // left and the money stays at 1000.
      Player.getInstance().addItem(ItemData.create(5, 4, 100));
      frame(4112);
      frame(4112);
      assertEquals(100 - ItemData.items[item[0]][item[1]][2], Player.countItems(5, 4));
      assertEquals(1, Player.countItems(item[0], item[1]));
      assertEquals(1000, Player.money);
   }

   @Test
   public void questIsTakenAndFinished() {
      enter(0);
      talk(3);
      // Task state 1 means taken; -1, checked below, means finished.
      assertEquals(1, World.taskStates[1]);
      assertEquals(1, GameManager.markers[0][1]); // marker shown on the field
      assertEquals(1, GameManager.markers[0][0]);
      Player.getInstance().addItem(ItemData.create(5, 1, 2));
      // The quest asks for three of item (5, 1). Two are refused and kept; the third completes it,
      // and all three are taken.
      talk(3); // two pelts are not enough
      assertEquals(1, World.taskStates[1]);
      assertEquals(2, Player.countItems(5, 1));
      Player.getInstance().addItem(ItemData.create(5, 1, 1));
      talk(3);
      assertEquals(-1, World.taskStates[1]);
      assertEquals(0, Player.countItems(5, 1));
      assertEquals(500, Player.money);
      assertEquals(2, Player.skillFlags); // the reward: skill 4, learnt by flag bit 1
      assertEquals(0, GameManager.markers[0][1]); // marker removed
      talk(3); // done: only a word
      assertEquals(500, Player.money);
   }

   @Test
   public void boughtChestGivesItsContentsAndStaysOpen() {
      enter(1);
      Card chest = EntityManager.getInstance().entities[0];
      // chestContents is indexed by the card's id, while chestOpened below is indexed by its
      // chestIndex.
      short[][] contents = World.chestContents[chest.id];
      int before = Player.countItems(contents[0][0], contents[0][1]);
      // Enough money for any price, so the offer can always be taken.
      Player.money = 100000;
      // The hero stands 16 below the chest, facing direction 2, as press does for NPCs with 20.
      Player.hero.setPosition(chest.x, chest.y + 16);
      Player.hero.setDirection((byte) 2);
      frame(16); // the offer
      assertEquals(3, GameManager.state);
      // 4112 chooses "Description"; closing its text returns to play with the chest still shut.
      frame(4); // "Description"
      frame(4112);
      assertTrue(GameManager.showMessage);
      frame(12304);
      assertEquals(1, GameManager.state);
      assertFalse(World.chestOpened[chest.chestIndex]);
      // A second fire brings the offer back; 4112 on its first entry confirms the buy.
      frame(16);
      frame(4112); // confirm
      assertTrue(World.chestOpened[chest.chestIndex]);
      // State 7 is the open chest; reloading the map keeps it, and fire on it then offers nothing.
      assertEquals(7, chest.state);
      assertEquals(before + contents[0][2], Player.countItems(contents[0][0], contents[0][1]));
      assertTrue(Player.money < 100000);
      enter(1);
      assertEquals(7, EntityManager.getInstance().entities[0].state);
      frame(16); // no second offer
      assertEquals(1, GameManager.state);
   }

   @Test
   public void opponentDeathOffersTheUploadThenGoesBack() throws Exception {
      set("players", new PlayerInfo[] {new PlayerInfo()});
      set("opponentData", new int[23]);
      // Map 71 needs players and opponentData set on GameScene first. savedPosition is where
      // "Back" returns; its first entry 0 matches the map checked at the end.
      GameScene.savedPosition = new short[] {0, 100, 100, 0};
      enter(71);
      // Starts script 1 directly instead of fighting the opponent down.
      ScriptRunner.getInstance().start(1); // as the opponent's death does
      frame(0);
      assertEquals(3, GameManager.state);
      assertTrue(GameManager.battleOver);
      assertFalse(GameManager.hasNext);
      frame(4); // "Back"
      frame(4112);
      // "Back" puts the game into state 0 to load the saved map.
      assertEquals(0, GameManager.state);
      assertEquals(0, World.mapId);
   }

   private static void set(String name, Object value) throws Exception {
      // The fields are private on GameScene's instance, so they are reached by reflection; a
      // renamed field fails with NoSuchFieldException.
      Field field = GameScene.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(GameScene.getInstance(), value);
   }
}
