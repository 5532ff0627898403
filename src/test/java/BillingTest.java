/*
 * Drives the Billing dialog one frame at a time: each press sets GameCanvas.keyState and runs
 * update, which returns true while the dialog stays open. Every test starts with 100 money, stat 5
 * at 500 and hp 0. Payment refuses unless a test asks it not to. The checks compare the result
 * code with what the player got.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BillingTest {
   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.init();
      Billing.init();
      Billing.initialize();
   }

   @Before
   public void reset() {
      Player.money = 100;
      // A paid revive sets hp to this stat, so hp goes from 0 to 500.
      Player.hero.stats[5] = 500;
      Player.hero.hp = 0;
      GameCanvas.keyState = 0;
   }

   @After
   public void shipped() {
      // Puts the refused answer back after each test.
      Payment.answerForTest(false);
   }

   private static boolean press(int mask) {
      GameCanvas.keyState = mask;
      return Billing.getInstance().update();
   }

   @Test
   public void shippedPaymentFailsAndGivesNothing() {
      Billing billing = Billing.getInstance();
      billing.open(Billing.reviveEntry, 1);
      assertTrue(Billing.inBattle);
      billing.paint(Image.createImage(240, 320).getGraphics());
      assertTrue(press(4112)); // confirm: the failure message shows
      billing.paint(Image.createImage(240, 320).getGraphics());
      assertFalse(press(12304)); // closed
      // 3 is the refused or cancelled outcome; 1 is the paid one.
      assertEquals(3, billing.getResult());
      assertEquals(0, Player.hero.hp);
      assertFalse(Billing.inBattle);

      billing.open(Billing.shortageEntry, 2);
      press(4112);
      press(12304);
      assertEquals(3, billing.getResult());
      assertEquals(100, Player.money);
   }

   @Test
   public void paidEntriesGiveTheirGoods() {
      Payment.answerForTest(true);
      Billing billing = Billing.getInstance();
      billing.open(Billing.reviveEntry, 1);
      assertTrue(press(4112));
      assertFalse(press(12304));
      assertEquals(1, billing.getResult());
      assertEquals(500, Player.hero.hp);

      billing.open(Billing.menuEntry, 0);
      press(4112);
      press(12304);
      assertEquals(1, billing.getResult());
      // The menu entry credits 20000, so 100 + 20000 = 20100.
      assertEquals(20100, Player.money);
   }

   @Test
   public void cancellingGivesNothing() {
      Payment.answerForTest(true);
      Billing billing = Billing.getInstance();
      billing.open(Billing.shortageEntry, 2);
      // With no key held, the dialog stays open.
      assertTrue(press(0));
      assertFalse(press(8192));
      assertEquals(3, billing.getResult());
      assertEquals(100, Player.money);
      assertFalse(Billing.inBattle);
   }
}
