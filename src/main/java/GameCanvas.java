/*
 * A single full-screen MIDP canvas that runs the game loop and keeps the input state. Key events
 * arrive on the platform event thread and are folded into the shared bit mask keyState, which
 * screens read through isKeyDown and consumeKey. The run loop on the game thread switches to a
 * pending screen, updates the current one, repaints and paces frames to at least 40 ms. paint
 * draws either the pause overlay or the current screen, plus an optional transition of black
 * squares started by startEffect. updateStatistics turns progress, skills and hero stats into
 * capped score categories and a '|'-separated string.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   private boolean running = true;
   private long frameTime;
   /**
    * Volatile because hideNotify and showNotify write it on the event thread while run reads it on
    * the game thread.
    */
   private static volatile boolean hidden = false;
   private static boolean paused = false;
   private Renderable currentScreen;
   /**
    * A requested screen is held here and only swapped in by run at the start of the next tick, so
    * a screen is never exited in the middle of its own update.
    */
   private Renderable pendingScreen;
   private static boolean noFrameLimit = false;
   /**
    * Bits 1 to 8192 come from keyToMask, and bit 16384 is the hold flag kept by updateHoldState.
    */
   public static int keyState;
   public static int tickCount;
   public boolean effectActive = false;
   /**
    * Slot 0 is the cell size in pixels, 1 the row count, 2 the direction, 3 the pattern from 0 to
    * 7, and 4 the progress step.
    */
   private int[] effectParams = new int[5];
   private static GameCanvas instance;
   private byte holdTimer;
   static boolean effectForever = false;
   /**
    * Slot 0 scores beaten bosses, 3 skills, 4 hero stats and 5 the capped total of slots 0 to 4.
    */
   public static int[] statValues = new int[6];
   public static int counter = 0;
   public static String statsString;

   private GameCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Creating the instance also sets up billing, title-screen, scene and world state in this
    * order. The title screen is entered before the scene resources are loaded.
    */
   public static GameCanvas getInstance() {
      if (instance == null) {
         instance = new GameCanvas();
         Billing.init();
         instance.currentScreen = TitleScreen.getInstance();
         instance.currentScreen.enter();
         GameScene.getInstance().load();
         GameScene.getInstance().initClient();
         Billing.initialize();
         World.load();
      }

      return instance;
   }

   public static void setNoFrameLimit(boolean enabled) {
      noFrameLimit = enabled;
   }

   /**
    * The pause screen appears only while no payment runs, but the music stops in every case. Key
    * state is cleared so keys held while hidden do not stay set.
    */
   protected final void hideNotify() {
      if (!Billing.inBattle) {
         hidden = true;
         paused = true;
      }

      Sound.stop();
      keyState = 0;
   }

   protected final void showNotify() {
      hidden = false;
      keyState = 0;
   }

   public final void openUrl(String url) {
      try {
         // The platform asks the application to exit before it can handle the request.
         if (Midlet.midlet.platformRequest(url)) {
            // The request is pending and the platform needs the MIDlet to quit, so the loop is
            // ended and the app destroyed.
            this.stop();
            return;
         }
         // Otherwise the game is put into its paused state and its music is stopped, as if the
         // canvas had been hidden.
         this.hideNotify();
      } catch (Exception e) {
      }
   }

   public final void stop() {
      Sound.stop();
      this.running = false;
   }

   public final void updateHoldState() {
      synchronized (GameCanvas.class) {
         // While mask 16 is held the timer is reset to 4. After release, bit 16384 stays set for
         // four more calls: the timer goes 3, 2, 1, 0, and the fifth call clears the bit.
         if (isKeyDown(16)) {
            this.holdTimer = 4;
         } else if (this.holdTimer > 0) {
            --this.holdTimer;
            keyState |= 16384;
         } else {
            keyState &= -16385;
         }
      }
   }

   private int normalizeKey(int keyCode) {
      // Digit keys 48 to 57, '#', '*' and the soft-key codes ±6 and ±7 pass through unchanged. Any
      // other code is turned into a game action by the platform.
      return keyCode >= 48 && keyCode <= 57
              || Math.abs(keyCode) == Math.abs(-6)
              || Math.abs(keyCode) == Math.abs(-7)
              || keyCode == 35
              || keyCode == 42 ? keyCode : this.getGameAction(keyCode);
   }

   public final void setScreen(Renderable screen) {
      this.pendingScreen = screen;
      // Clearing keys keeps the press that requested the switch from being seen by the new screen.
      keyState = 0;
   }

   public final void collectGarbage() {
      System.gc();
      // Resets the frame-time sum that run adds to on each limited frame.
      this.frameTime = 0L;
   }

   public final void startEffect(int direction) {
      this.effectParams[0] = 30;
      // With 30 px cells this gives 319 / 30 + 1 = 11 rows, which covers 330 px of the 320 px
      // height. Eight columns cover the 240 px width.
      this.effectParams[1] = 319 / this.effectParams[0] + 1;
      this.effectParams[2] = direction;
      this.effectParams[3] = RandomUtil.range(0, 7);
      this.effectParams[4] = 0;
      this.effectActive = true;
      // Direction -1 also sets effectForever, so the squares keep being drawn after effectActive
      // turns off, until another direction is started.
      if (direction == -1) {
         effectForever = true;
      } else {
         effectForever = false;
      }
   }

   /**
    * MIDP game actions share a mask with the matching digit: UP 1 and '2', LEFT 2 and '4', RIGHT 5
    * and '6', DOWN 6 and '8', FIRE 8 and '5'.
    */
   private static int keyToMask(int key) {
      switch (key) {
         case -7:
            return 8192;
         case -6:
            return 4096;
         case 35:
            return 2048;
         case 42:
            return 1024;
         case 5:
         case 54:
            return 1;
         case 6:
         case 56:
            return 4;
         case 8:
         case 53:
            return 16;
         case 48:
            return 512;
         case 49:
            return 32;
         case 1:
         case 50:
            return 8;
         case 2:
         case 52:
            return 2;
         case 51:
            return 64;
         case 55:
            return 128;
         case 57:
            return 256;
         default:
            // Only code 7 reaches this test with a match, since -6, -7 and 6 are handled by their
            // own cases. Code 7 maps to the same mask as -7.
            if (Math.abs(key) == Math.abs(-6)) {
               return 4096;
            } else {
               return Math.abs(key) == Math.abs(-7) ? 8192 : 0;
            }
      }
   }

   public final void keyPressed(int keyCode) {
      keyCode = this.normalizeKey(keyCode);
      // the event thread and the game thread both change keyState, each under the class lock
      synchronized (GameCanvas.class) {
         keyState |= keyToMask(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      keyCode = this.normalizeKey(keyCode);
      synchronized (GameCanvas.class) {
         keyState &= ~keyToMask(keyCode);
      }
   }

   public static void clearKeys() {
      keyState = 0;
   }

   public static boolean isKeyDown(int mask) {
      return (keyState & mask) != 0;
   }

   /**
    * Being static synchronized, it takes the same class lock as the key handlers, so a press
    * cannot be lost between the test and the clear.
    */
   public static synchronized boolean consumeKey(int mask) {
      if (isKeyDown(mask)) {
         keyState &= ~mask;
         return true;
      } else {
         return false;
      }
   }

   public final void run() {
      while (this.running) {
         if (!hidden) {
            long frameStart = System.currentTimeMillis();
            // While paused, the screen is only redrawn until a key is pressed.
            updateFrame: {
               if (paused) {
                  if (keyState != 0) {
                     paused = false;
                     GameScene.dirty = true;
                     GameManager.requestRedraw();
                     Sound.play(Sound.current);
                     keyState = 0;
                  } else {
                     break updateFrame;
                  }
               }

               // Counts only ticks that ran while not paused.
               ++tickCount;
               // The old screen's exit runs before the new screen's enter, and both run on this
               // thread.
               if (this.pendingScreen != null) {
                  if (this.currentScreen != null) {
                     this.currentScreen.exit();
                     this.currentScreen = null;
                  }

                  this.currentScreen = this.pendingScreen;
                  this.pendingScreen = null;
                  this.currentScreen.enter();
               }

               this.currentScreen.update();
            }
            this.repaint();
            this.serviceRepaints();
            if (!noFrameLimit) {
               long elapsed = System.currentTimeMillis() - frameStart;
               // At least 40 ms is added. A 25 ms frame sleeps 15 ms and adds 40, while a 55 ms
               // frame does not sleep and adds 55.
               this.frameTime += elapsed > 40L ? elapsed : 40L;
               if (elapsed < 40L) {
                  try {
                     Thread.sleep(40L - elapsed);
                  } catch (Exception e) {
                  }
               }
            }
         }
      }

      // Reached only after stop clears running, so the MIDlet is destroyed on the game thread.
      Midlet.midlet.destroyApp(true);
      Midlet.midlet = null;
   }

   protected final void paint(Graphics graphics) {
      graphics.setFont(Fonts.font);
      if (paused) {
         if (this.running) {
            // Covers the full 240x320 screen behind the two white lines of text (0xFFFFFF), which
            // are centred at x = 120 with anchor HCENTER|TOP (17).
            Draw.drawLayer(graphics, 0, 0, 0, 240, 320);
            Draw.string(graphics, "游戏暂停", 120, 160 - Fonts.lineHeight, 17, 16777215);
            Draw.string(graphics, "按任意键继续", 120, 160, 17, 16777215);
         }

      } else {
         this.currentScreen.render(graphics);
         if (this.effectActive || effectForever) {
            // Transition effect: a grid of black squares growing or shrinking in one of eight patterns.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            int size = 0;

            for (int col = 0; col < 8; ++col) {
               for (int row = 0; row < this.effectParams[1]; ++row) {
                  switch (this.effectParams[2]) {
                     case -1:
                        // The base is 0 when squares grow in and 30 when they shrink out. The
                        // pattern term is then multiplied by the direction.
                        size = 0;
                        break;
                     case 1:
                        size = this.effectParams[0];
                        break;
                     default:
                  }

                  switch (this.effectParams[3]) {
                     case 0:
                        // With direction -1, size is step - row, clamped to 0..30. At step 20, row
                        // 5 gets a 15 px square inset by (30 - 15) >> 1 = 7 px inside its cell.
                        size += (row - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 1:
                        size += (this.effectParams[1] - row - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 2:
                        size += (col - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 3:
                        size += (8 - col - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 4:
                        size += ((col + row >> 1) - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 5:
                        size += ((8 - col + row >> 1) - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 6:
                        size += ((col + this.effectParams[1] - row >> 1) - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                        break;
                     case 7:
                        size += ((8 - col + this.effectParams[1] - row >> 1) - this.effectParams[4]) * this.effectParams[2];
                        if (size >= 0) {
                           if (size > this.effectParams[0]) {
                              size = this.effectParams[0];
                           }
                        } else {
                           size = 0;
                        }
                  }

                  graphics.fillRect(
                          this.effectParams[0] * col + (this.effectParams[0] - size >> 1),
                          this.effectParams[0] * row + (this.effectParams[0] - size >> 1),
                          size,
                          size
                  );
               }
            }

            // The step rises by 2 on each paint, so after the frame drawn at step 40 it reaches 42
            // and the effect ends, 21 frames in all. With direction -1 every square is then full
            // size, since at least 42 - 10 exceeds 30.
            this.effectParams[4] += 2;
            if (this.effectParams[4] > 40) {
               this.effectActive = false;
            }

            // Widens the clip again so that later drawing is not limited to the screen rectangle.
            graphics.setClip(0, 0, 30000, 30000);
         }
      }
   }

   /**
    * Each category is capped, and the total is capped at 17000. statsString lists the level, then
    * the ids of equipped items 1 to 4, then every stat of the hero, each followed by '|'.
    */
   public static void updateStatistics() {
      // Stats are recalculated before saving and scoring, so both use current values.
      Player.hero.recalcStats();
      World.getInstance().save("spl2_qqp");
      // A new array is made on each call so the += below does not build on earlier results.
      statValues = new int[6];

      // Only the first 10 unlocked flags (bosses beaten) count, at 750 each, with a maximum of 6000.
      for (byte index = 0; index < 10; index++) {
         if (World.unlocked[index]) {
            statValues[0] += 750;
         }
      }

      // Ten bosses would give 7500, so the cap means only the first eight beaten count.
      if (statValues[0] > 6000) {
         statValues[0] = 6000;
      }

      for (byte index = 10; index < World.unlocked.length; index++) {
         if (World.unlocked[index]) {
            statValues[1] = statValues[1];
         }
      }

      statValues[2] = 0;
      if (statValues[2] > 6000) {
         statValues[2] = 6000;
      }

      for (byte index = 0; index < Player.skillLevels.length; index++) {
         // Each skill adds 100 per level above 1. For example, levels 1 and 4 add 0 and 300.
         statValues[3] += (Player.skillLevels[index] - 1) * 100;
      }

      if (statValues[3] > 3200) {
         statValues[3] = 3200;
      }

      // The first three stats and stat 5 are divided with integer division, so, for example, 19
      // of stat 6 adds nothing.
      statValues[4] += Player.hero.stats[6] / 20;
      statValues[4] += Player.hero.stats[7] / 15;
      statValues[4] += Player.hero.stats[8] / 12;
      // Stats 0 to 4 are each worth 20 points per point.
      statValues[4] += Player.hero.stats[2] * 20;
      statValues[4] += Player.hero.stats[1] * 20;
      statValues[4] += Player.hero.stats[4] * 20;
      statValues[4] += Player.hero.stats[3] * 20;
      statValues[4] += Player.hero.stats[0] * 20;
      statValues[4] += Player.hero.stats[5] / 100;
      if (statValues[4] > 7800) {
         statValues[4] = 7800;
      }

      // The total adds categories 0 to 4 as they stand after their own caps.
      for (byte index = 0; index < 5; index++) {
         statValues[5] += statValues[index];
      }

      if (statValues[5] > 17000) {
         statValues[5] = 17000;
      }

      // For example, level 7 gives a string that starts "7|", followed by the second field of
      // equipped entries 1 to 4.
      statsString = Player.level + "|";

      for (byte index = 1; index < 5; index++) {
         statsString = statsString + Player.equipped[index][1] + "|";
      }

      for (byte index = 0; index < Player.hero.stats.length; index++) {
         statsString = statsString + Player.hero.stats[index] + "|";
      }
   }
}
