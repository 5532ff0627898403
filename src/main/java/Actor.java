import javax.microedition.lcdui.Graphics;

/** An object of the map that GameScene2 updates, sorts by depth and draws. */
public class Actor {
   public int x, y;
   public int floor;
   public boolean isUnit;
   public int index;

   public void update() {
   }

   public void animate() {
   }

   public void draw(Graphics g) {
   }

   public boolean isVisible() {
      return true;
   }

   public boolean isAlive() {
      return true;
   }

   /** Called by GameScene2.removeObject. */
   public void remove() {
   }
}
