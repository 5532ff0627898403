import javax.microedition.lcdui.Graphics;

/** The map's tiles, their collision and floors, and drawing them at the camera. */
public final class TileMap {
   private static TileMap instance;
   public int width, height;

   public static TileMap getInstance() {
      if (instance == null) {
         instance = new TileMap();
      }
      return instance;
   }

   public void clear() {
   }

   public void scrollTo(int x, int y) {
   }

   public void draw(Graphics g, int x, int y) {
   }

   public void prepareBuffer() {
   }

   public void prerender(int x, int y) {
   }
}
