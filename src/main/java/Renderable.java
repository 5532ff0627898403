import javax.microedition.lcdui.Graphics;

/** A screen run by GameCanvas: entered when it becomes current, updated and rendered each frame. */
public interface Renderable {
   void enter();

   /**
    * Called when the screen stops being current.
    */
   void exit();

   void update();

   void render(Graphics graphics);
}
