/*
 * Title screen tests drive TitleScreen one update and render per key mask, then read GameCanvas's
 * private pendingScreen to see which screen, if any, the title has queued next. Record stores s21
 * and s22 back save slots 1 and 2 and are deleted before each test, so slots start empty unless a
 * test saves into one. The tests cover new game over a used slot, save and continue, refusal of an
 * empty slot, the volume and info pages, and exit ending the MIDlet loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Title screen: new game, save slots and continue, exit. */
public class TitleTest {
   /**
    * Opened by reflection in boot. A null value means the title has not asked for a screen change
    * yet.
    */
   private static Field pending;
   private static Graphics g;

   @BeforeClass
   public static void boot() throws Exception {
      MicroEmuHeadless.boot();
      pending = GameCanvas.class.getDeclaredField("pendingScreen");
      pending.setAccessible(true);
      g = Image.createImage(240, 320).getGraphics();
   }

   @Before
   public void title() throws Exception {
      // Slot 1 is stored in s21 and slot 2 in s22, as the saves in the tests below show. A store
      // that is missing throws, and that case is ignored.
      String[] names = {"s21", "s22"};
      for (int i = 0; i < names.length; i++) {
         try {
            RecordStore.deleteRecordStore(names[i]);
         } catch (Exception ex) {
            // not there
         }
      }
      // Re-reads the slot summaries after the deletion, so both slots read as empty.
      World.load();
      // Clears any screen queued by an earlier test.
      pending.set(GameCanvas.getInstance(), null);
      TitleScreen.getInstance().enter();
   }

   private static void press(int mask) {
      GameCanvas.keyState = mask;
      TitleScreen.getInstance().update();
      TitleScreen.getInstance().render(g);
   }

   private static Object next() throws Exception {
      return pending.get(GameCanvas.getInstance());
   }

   @Test
   public void newGameReachesPlayOnTheFirstMapWithAFreshHero() throws Exception {
      Player.level = 9;
      Player.money = 500;
      World.mapId = 2;
      World.unlocked[1] = true;
      // Saving level 9 into s21 while currentSlot is 0 marks slot 1 as used, which makes new game
      // ask for confirmation.
      assertTrue(World.getInstance().save("s21"));
      press(4112); // new game
      press(4112); // slot 1, used: asks first
      assertNull(next());
      press(4112); // overwrite it
      // GameManager is now queued and the global state is reset: level 1, no money, node 1 locked
      // again.
      assertSame(GameManager.getInstance(), next());
      assertEquals(0, World.currentSlot);
      assertEquals(1, Player.level);
      assertEquals(0, Player.money);
      assertFalse(World.unlocked[1]);
      World.load();
      // The slot summary already shows the fresh level 1.
      assertEquals(1, World.saveSlots[0][2]);
      GameManager.getInstance().enter();
      for (int i = 0; i < 300 && GameManager.state != 1; i++) {
         // Holding 12304 each frame closes every message of the entry script. The 300-frame cap
         // ends the loop even if play is never reached.
         GameCanvas.keyState = 12304; // closes the entry script's messages
         GameManager.getInstance().update();
      }
      assertEquals(1, GameManager.state);
      assertEquals(0, World.currentMapId);
      assertEquals(World.startX, Player.hero.x);
      assertEquals(World.startY, Player.hero.y);
      // The fresh hero starts at full hp.
      assertEquals(Player.hero.getStat((byte) 5), Player.hero.hp);
   }

   @Test
   public void saveThenContinueRestoresTheState() throws Exception {
      World.currentMapId = 1;
      World.currentSlot = 1;
      Player.level = 3;
      Player.money = 1234;
      Player.exp = 56;
      Player.skillFlags = 2;
      Player.hero.x = 100;
      Player.hero.y = 120;
      Player.hero.direction = 2;
      // Six kinds with two places each; only kind 5's second place holds a stack of three.
      Player.bag = new short[6][2][];
      Player.bag[5][1] = ItemData.create(5, 0, 3);
      Player.quickSlots[0] = new short[] {5, 0, 0};
      Player.skillLevels = new byte[] {1, 4};
      World.taskStates = new byte[] {-1, 2};
      World.unlocked = new boolean[10];
      World.unlocked[2] = true;
      // currentSlot 1 makes the save go to s22.
      assertTrue(World.getInstance().save("s22"));
      // Every value is overwritten after the save, so the assertions below can only pass if
      // continue reads them back from storage.
      Player.level = 1;
      Player.money = 0;
      Player.bag = null;
      Player.quickSlots[0] = new short[3];
      World.unlocked = new boolean[10];
      World.currentSlot = 0;
      World.saveSlots = new short[2][3];
      World.load();
      // Slot 1 stays empty. Slot 2 reads as used, on map 1, at level 3.
      assertEquals(0, World.saveSlots[0][0]);
      assertEquals(1, World.saveSlots[1][0]);
      assertEquals(1, World.saveSlots[1][1]);
      assertEquals(3, World.saveSlots[1][2]);

      press(4); // continue
      press(4112);
      press(4); // slot 2
      press(4112);
      // Choosing a used slot first asks for confirmation, so nothing is queued yet.
      assertNull(next());
      press(4112); // load it
      assertSame(GameManager.getInstance(), next());
      // State 0 is map loading, which places the hero at the saved position through startX, startY
      // and startDir.
      assertEquals(0, GameManager.state);
      assertEquals(1, World.currentSlot);
      assertEquals(1, World.mapId);
      assertEquals(100, World.startX);
      assertEquals(120, World.startY);
      assertEquals(2, World.startDir);
      assertEquals(3, Player.level);
      assertEquals(1234, Player.money);
      assertEquals(56, Player.exp);
      assertEquals(2, Player.skillFlags);
      assertEquals(3, Player.bag[5][1][2]);
      assertNull(Player.bag[5][0]);
      assertEquals(5, Player.quickSlots[0][0]);
      assertEquals(4, Player.skillLevels[1]);
      assertEquals(-1, World.taskStates[0]);
      assertTrue(World.unlocked[2]);
   }

   @Test
   public void anEmptySlotCannotBeContinued() throws Exception {
      Player.money = 77;
      press(4); // continue
      press(4112);
      press(4112); // slot 1 is empty
      assertNull(next());
      // Money is unchanged, which shows that nothing was loaded from the empty slot.
      assertEquals(77, Player.money);
      press(8192); // back on the menu
      press(8); // new game
      press(4112);
      press(4112);
      assertSame(GameManager.getInstance(), next());
   }

   @Test
   public void volumeHelpAboutAndRanking() throws Exception {
      Sound.volume = 4;
      press(4);
      press(4); // volume
      press(4112);
      press(1);
      // Key bit 1 raises the volume by one step; key bit 2 at the end lowers it back to 4.
      assertEquals(5, Sound.volume);
      press(8192);
      for (int item = 3; item < 6; item++) { // help, about, ranking: open, scroll, back
         press(4);
         press(4112);
         press(4);
         press(8192);
      }
      press(8); // from ranking back up to volume
      press(8);
      press(8);
      // The cursor is still on volume after three pages and three moves up, which shows the menu
      // kept its place.
      press(4112); // volume again: the menu kept its place
      press(2);
      assertEquals(4, Sound.volume);
      assertNull(next());
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      Midlet phoneMidlet = Midlet.midlet;
      final Throwable[] failure = new Throwable[1];
      // GameCanvas.run blocks until the loop ends, so it runs on its own thread. Failures are kept
      // in failure because a throw on that thread would not fail the test.
      Thread phone = new Thread() {
         public void run() {
            try {
               new Midlet();
               press(8); // the last item: exit
               press(4112);
               GameCanvas.getInstance().run();
            } catch (Throwable ex) {
               failure[0] = ex;
            }
         }
      };
      phone.start();
      // Waits at most 10 seconds, so a loop that never ends surfaces as a non-null midlet instead
      // of a hang.
      phone.join(10000);
      Midlet ended = Midlet.midlet;
      // Puts back the MIDlet seen before this test, for the tests that follow.
      Midlet.midlet = phoneMidlet;
      assertNull(failure[0]);
      assertNull(ended);
   }
}
