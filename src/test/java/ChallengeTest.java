/*
 * Runs the challenge zone of GameScene from the menu keys through login, upload, the ranking,
 * joining a listed player and the fight on map 71, then back to the position kept before it.
 * Private GameScene fields are read and preset by reflection. Before each test the "mbox" record
 * store is deleted and a new client is made, so uploads and joins from an earlier test are gone.
 * Overlays are closed, hp is full, and the map, best score and beaten bosses are zeroed. Tests
 * that need a second user log in twice, first as rival and then as tester.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mbox.MBoxClient;

public class ChallengeTest {
   private static GameScene scene;

   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.boot();
      scene = GameScene.getInstance();
   }

   @Before
   public void freshStore() throws Exception {
      // Deleting a store that does not exist throws; that case is ignored.
      try {
         RecordStore.deleteRecordStore("mbox");
      } catch (Exception e) {
      }
      scene.mboxClient = new MBoxClient(Midlet.midlet, Display.getDisplay(Midlet.midlet), GameCanvas.getInstance(),
            scene, 240, 320, -6, -7, 40, 70, "");
      GameManager.showMessage = GameManager.showBilling = GameManager.showShop = GameManager.showMap = false;
      GameManager.battleOver = GameScene.storyActive = false;
      Player.hero.hp = Player.hero.getStat((byte) 5);
      World.mapId = 0;
      World.bestScore = 0;
      java.util.Arrays.fill(World.unlocked, false);
      set("userInfo", null);
      set("uploadState", new Byte((byte) 0));
   }

   /**
    * Reflection reaches the private state the asserts need: infoLines, uploadState, challengeStep,
    * resultText and rankRows.
    */
   private static Object get(String name) throws Exception {
      Field field = GameScene.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(scene);
   }

   private static void set(String name, Object value) throws Exception {
      Field field = GameScene.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(scene, value);
   }

   /**
    * Runs one scene frame with mask held; the next call replaces the mask, so each call is one key
    * press.
    */
   private static void key(int mask) {
      GameCanvas.keyState = mask;
      scene.update();
   }

   /** System menu -> challenge zone (page 6) -> item 0 user info, 1 players, 2 upload, 3 forum. */
   private static void openItem(int item) {
      // Starts from a known cursor so the fixed counts of steps land on the same menu items every
      // time.
      scene.resetCursor();
      for (int i = 0; i < 4; i++) {
         key(4);
      }
      key(4112);
      for (int i = 0; i < item; i++) {
         key(4);
      }
      key(4112);
   }

   /** Enters name on the stand-in's login screen and confirms it. */
   private static void fillLogin(String name) throws Exception {
      assertTrue(scene.mboxClient.isInForum());
      Display display = Display.getDisplay(Midlet.midlet);
      // Waits up to about one second, 100 polls of 10 ms, for the login Form; the cast below fails
      // if the Form never shows.
      for (int i = 0; i < 100 && !(display.getCurrent() instanceof Form); i++) {
         Thread.sleep(10); // the display changes on its event thread
      }
      Form form = (Form) display.getCurrent();
      ((TextField) form.get(0)).setString(name);
      scene.mboxClient.commandAction(new Command("OK", Command.OK, 1), form);
      assertFalse(scene.mboxClient.isInForum());
      for (int i = 0; i < 100 && display.getCurrent() != GameCanvas.getInstance(); i++) {
         Thread.sleep(10);
      }
   }

   /** Logs in through the user info item, which then shows the user. */
   private static void login(String name) throws Exception {
      openItem(0);
      fillLogin(name);
      // One frame with no key lets the page show the logged-in user.
      key(0);
      assertEquals("\u6635\u79f0\uff1a" + name, ((String[]) get("infoLines"))[0]);
      key(8192);
   }

   @Test
   public void uploadPageUploadsTheCurrentHerosFiguresAndRanksThem() throws Exception {
      login("tester");
      // The old total and a null string let the asserts prove that opening the upload page
      // recomputes both.
      GameCanvas.statValues = new int[]{0, 0, 0, 0, 0, 4321}; // an earlier game's figures
      GameCanvas.statsString = null;
      World.unlocked[0] = World.unlocked[1] = true; // two bosses beaten: 1500
      openItem(2);
      assertEquals(1500, GameCanvas.statValues[0]);
      int score = GameCanvas.statValues[5];
      // The total must grow past the boss part, so the other figures add to it.
      assertTrue(score > 1500 && score != 4321);
      assertTrue(GameCanvas.statsString.startsWith(Player.level + "|"));
      scene.render(Image.createImage(240, 320).getGraphics());
      key(4096);
      assertEquals(score, World.bestScore);
      assertEquals((byte) 1, ((Byte) get("uploadState")).byteValue());
      scene.requestRankTab(0);
      String[][] rows = (String[][]) get("rankRows");
      boolean ranked = false;
      // Searches from index 1 for tester's row, with the name in column 2 and the score in column
      // 1.
      for (int i = 1; i < rows.length; i++) {
         ranked |= rows[i][2].equals("tester") && rows[i][1].equals(String.valueOf(score));
      }
      assertTrue(ranked);
      scene.drawRankPage(Image.createImage(240, 320).getGraphics());
   }

   @Test
   public void secondJoinFailsWithItsMessage() throws Exception {
      login("tester");
      openItem(1);
      key(4112); // details of the first player
      key(0); // joins
      key(0); // joined: the opponent's details
      assertEquals(1, ((Integer) get("challengeStep")).intValue());
      key(8192);
      key(4112);
      key(0); // joins again while the first challenge is not uploaded
      assertEquals(3, ((Integer) get("challengeStep")).intValue());
      assertEquals("\u4e0a\u6b21\u6311\u6218\u672a\u5b8c\u6210", get("resultText"));
      scene.render(Image.createImage(240, 320).getGraphics());
      key(8192);
      assertEquals(0, ((Integer) get("challengeStep")).intValue());
   }

   /** The stats of the rival's hero, as uploaded. */
   private static int[] rival;

   /** A rival uploads, tester challenges it from the best players' tab; map 71 loads. */
   private static Unit startChallenge() throws Exception {
      login("rival");
      Player.level = 7; // the rival's hero, the best player with four bosses beaten
      World.unlocked[0] = World.unlocked[1] = World.unlocked[2] = World.unlocked[3] = true;
      openItem(2);
      key(4096); // rival uploads
      // The copy is cloned, so it keeps the rival's figures after the level goes back to 1.
      rival = (int[]) Player.hero.stats.clone();
      Player.level = 1;
      key(8192);
      key(8192);
      openItem(3); // the stand-in's own screen: log in as someone else
      fillLogin("tester");
      key(0);
      openItem(1);
      key(2); // tab of the best players
      key(4112);
      key(0);
      key(0);
      assertEquals(1, ((Integer) get("challengeStep")).intValue());
      // Makes sure the bag exists before the challenge starts.
      if (Player.bag == null) {
         Player.getInstance().initItems();
      }
      // The map and position set here are what assertBackAtSavedPosition expects after the fight.
      World.currentMapId = 0;
      Player.hero.x = 100;
      Player.hero.y = 200;
      Player.hero.direction = 1;
      key(4096); // challenge
      frames(1);
      // World.initActors gives the kind 3 unit on map 71 the chosen opponent's level, stats and
      // name. This loop returns that unit, or null if none was added.
      assertEquals(71, World.currentMapId);
      for (int i = 0; i < GameManager.objectCount; i++) {
         if (GameManager.objects[i] instanceof Unit && ((Unit) GameManager.objects[i]).kind == 3) {
            return (Unit) GameManager.objects[i];
         }
      }
      return null;
   }

   /** Runs GameManager until it reaches state. */
   private static void frames(int state) {
      // Runs at most 300 updates, so a state that never comes fails the next assert instead of
      // hanging.
      for (int i = 0; i < 300 && GameManager.state != state; i++) {
         GameManager.getInstance().update();
      }
   }

   private static void gameKey(int mask) {
      GameCanvas.keyState = mask;
      GameManager.getInstance().update();
   }

   private static void assertBackAtSavedPosition() {
      frames(1);
      assertEquals(0, World.currentMapId);
      assertEquals(100, Player.hero.x);
      assertEquals(200, Player.hero.y);
   }

   @Test
   public void challengeLoadsTheOpponentAndReturnsAfterTheWin() throws Exception {
      Unit opponent = startChallenge();
      assertEquals("rival", opponent.name);
      assertEquals(7, opponent.level);
      // initActors copies the stats and then sets hp to stat 5, so hp equals the rival's stat 5.
      assertEquals(rival[5], opponent.hp);
      assertEquals(rival[6], opponent.stats[6]);

      // With 1 hp left, one hit of 100 ends the fight.
      opponent.hp = 1;
      Player.hero.hit(opponent, 100);
      frames(3);
      assertTrue(GameManager.battleOver);
      gameKey(4112); // upload
      gameKey(4096);
      assertEquals((byte) 1, ((Byte) get("uploadState")).byteValue());
      gameKey(8192);
      gameKey(8192); // back to the saved position
      assertBackAtSavedPosition();
   }

   @Test
   public void lostChallengeEndsThroughTheUploadScreen() throws Exception {
      startChallenge();
      Player.hero.hp = 0;
      frames(3); // the revive offer
      gameKey(8192); // refused
      // An empty frame lets the refusal take effect: the hero is kept at 1 hp in state 4.
      gameKey(0);
      assertEquals(4, GameManager.state);
      assertEquals(1, Player.hero.hp);
      gameKey(12304); // the notice
      gameKey(0);
      // Closing the notice leads to state 8, where cancelling ends the challenge back at the saved
      // place.
      assertEquals(8, GameManager.state);
      gameKey(8192);
      assertBackAtSavedPosition();
   }
}
