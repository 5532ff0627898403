import javax.microedition.lcdui.Graphics;

/**
 * An object of the map that GameManager updates, sorts by depth and draws: a frame of one action
 * of its sprite sheet, anchored at (x, y) on the map.
 */
public class Actor {
   public int x, y;
   public int floor;
   public boolean isUnit;
   public int index;
   public SpriteSheet sheet;
   public int animation, frame;

   public void update() {
   }

   /** The next frame every 4 ticks. */
   public void animate() {
      if ((GameCanvas.tickCount & 3) == 0) {
         frame++;
      }
   }

   public void draw(Graphics g) {
      short[] frames = sheet.actions[animation];
      // frame only ever grows. The modulo wraps it into the current action, so changing animation
      // needs no frame reset.
      sheet.drawFrame(g, frames[frame % frames.length], x - GameManager.camX, y - GameManager.camY);
   }

   /** On the screen, with a margin of one sprite. */
   public boolean isVisible() {
      // The screen is 240x320, so this leaves 32 pixels spare left, right and below, and 16 above.
      return x - GameManager.camX > -32 && x - GameManager.camX < 272 && y - GameManager.camY > -16 && y - GameManager.camY < 352;
   }

   public boolean isAlive() {
      return true;
   }

   /** Called by GameManager.removeObject. */
   public void remove() {
   }
}
