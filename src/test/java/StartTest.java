import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start as the MIDlet starts, the title screen runs in GameCanvas's loop; keys; pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a: the start creates the canvas, b runs on it
public class StartTest {
   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.init();
   }

   @Before
   public void reset() {
      // Keys and the billing flag are static; clearing them keeps one test's held keys or payment
      // out of the next.
      GameCanvas.clearKeys();
      Billing.inBattle = false;
   }

   private static void waitTicks(int ticks) throws InterruptedException {
      // Polls every 20 ms, at most 250 times (about 5 s), and fails if the loop has not advanced
      // by that many ticks.
      int until = GameCanvas.tickCount + ticks;
      for (int i = 0; i < 250 && GameCanvas.tickCount < until; i++) {
         Thread.sleep(20);
      }
      assertTrue("the game loop runs", GameCanvas.tickCount >= until);
   }

   private static int[] pixels(Image image) {
      int[] rgb = new int[240 * 320];
      image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      return rgb;
   }

   @Test
   public void aStartsOnTheTitleScreenAndPausesUntilAKey() throws Exception {
      Midlet midlet = new Midlet();
      midlet.startApp();
      GameCanvas canvas = GameCanvas.getInstance();
      try {
         waitTicks(3);
         // hidden: no frames run, even after the canvas shows again, until a key is pressed
         canvas.hideNotify();
         canvas.showNotify();
         // The first sleep lets a frame already under way finish before the tick count is taken.
         Thread.sleep(100);
         int paused = GameCanvas.tickCount;
         Thread.sleep(200);
         assertEquals(paused, GameCanvas.tickCount);
         canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
         waitTicks(2);
         assertEquals("the resuming key does not reach the screen", 0, GameCanvas.keyState);
         // a running payment keeps the loop going when the canvas is hidden
         Billing.inBattle = true;
         canvas.hideNotify();
         waitTicks(2);
      } finally {
         canvas.showNotify();
         midlet.destroyApp(true); // the phone's close
      }
      // The loop ends on its own thread after destroyApp, so Midlet.midlet is polled for up to 2
      // s.
      for (int i = 0; i < 100 && Midlet.midlet != null; i++) {
         Thread.sleep(20);
      }
      assertNull("the loop ended and destroyed the MIDlet", Midlet.midlet);
      new MicroEmuHeadless.ResourceMIDlet(); // a live MIDlet again for the tests that follow
      // the canvas draws the title screen
      canvas.effectActive = false;
      GameCanvas.effectForever = false;
      Image shown = Image.createImage(240, 320);
      canvas.paint(shown.getGraphics());
      Image title = Image.createImage(240, 320);
      TitleScreen.getInstance().render(title.getGraphics());
      assertArrayEquals(pixels(title), pixels(shown));
   }

   @Test
   public void bKeysMapToMasksUntilReleasedOrConsumed() {
      GameCanvas canvas = GameCanvas.getInstance();
      canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
      assertEquals(8, GameCanvas.keyState);
      canvas.keyPressed(Canvas.KEY_NUM6);
      canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
      canvas.keyPressed(Canvas.KEY_NUM0);
      canvas.keyPressed(-6);
      canvas.keyPressed(-7);
      // UP and KEY_NUM2 share bit 8, and -7 holds 8192; releasing those two clears just those
      // bits.
      assertEquals(8 | 1 | 2 | 512 | 4096 | 8192, GameCanvas.keyState);
      canvas.keyReleased(Canvas.KEY_NUM2);
      canvas.keyReleased(-7);
      assertEquals(1 | 2 | 512 | 4096, GameCanvas.keyState);
      // consumeKey clears the bit it reports, while isKeyDown only reads.
      assertTrue(GameCanvas.consumeKey(512));
      assertFalse(GameCanvas.consumeKey(512));
      assertTrue(GameCanvas.isKeyDown(4096));
      canvas.keyPressed(Canvas.KEY_NUM1);
      canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
      assertEquals(1 | 2 | 4096 | 32 | 16, GameCanvas.keyState);
   }
}
