import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map's tiles (16x16 pixels, codes 0 ground, 1 wall, 2 water, 3 path, 4 raised ground), their
 * collision and floors, and drawing them at the camera through an offscreen buffer a tile larger
 * than the screen each way.
 */
public final class TileMap {
   private static TileMap instance;
   // flat placeholder colour of each tile code
   private static final int[] colours = {0x5A8A3A, 0x6B5B4B, 0x2A5AAA, 0xB09060, 0x7AAA5A};
   public int width, height;
   // tiles[row][column], read by World.loadMap
   public short[][] tiles;
   private int scrollX, scrollY;
   private Image buffer;
   // map position of the buffer's top left corner; rendered is false until prerender fills it
   private int bufferX, bufferY;
   private boolean rendered;

   public static TileMap getInstance() {
      if (instance == null) {
         instance = new TileMap();
      }
      return instance;
   }

   public void clear() {
      tiles = null;
      buffer = null;
      width = height = 0;
   }

   public void scrollTo(int x, int y) {
      scrollX = x;
      scrollY = y;
   }

   /** The map at the scroll position, with the screen's top left at (x, y). */
   public void draw(Graphics g, int x, int y) {
      // The buffer is 16 pixels wider and taller than the 240x320 view. It is rendered again only
      // when the view leaves it: with bufferX 32, any scrollX from 32 to 48 reuses it.
      if (!rendered || scrollX < bufferX || scrollY < bufferY || scrollX + 240 > bufferX + 256 || scrollY + 320 > bufferY + 336) {
         prerender(scrollX, scrollY);
      }
      g.drawImage(buffer, x + bufferX - scrollX, y + bufferY - scrollY, Graphics.TOP | Graphics.LEFT);
   }

   public void prepareBuffer() {
      if (buffer == null) {
         // Made once and reused across maps until clear drops it.
         buffer = Image.createImage(256, 336);
      }
      // Forces the next draw to render into the buffer.
      rendered = false;
   }

   /** Renders the tiles around (x, y), from the tile that holds it, into the buffer. */
   public void prerender(int x, int y) {
      // Rounds down to a multiple of 16. The arithmetic shift also rounds negatives down: -5 gives
      // -16.
      bufferX = x >> 4 << 4;
      bufferY = y >> 4 << 4;
      rendered = true;
      Graphics g = buffer.getGraphics();
      // 21 rows and 16 columns of 16 pixels fill the 256x336 buffer exactly.
      for (int row = 0; row < 21; row++) {
         for (int col = 0; col < 16; col++) {
            int tx = (bufferX >> 4) + col, ty = (bufferY >> 4) + row;
            // Cells outside the map are filled black.
            g.setColor(tx >= 0 && ty >= 0 && ty < tiles.length && tx < tiles[0].length ? colours[tiles[ty][tx]] : 0);
            g.fillRect(col << 4, row << 4, 16, 16);
         }
      }
   }

   /** Walls, water and everything outside the map block (pixel coordinates). */
   public boolean isBlocked(int x, int y) {
      if (x < 0 || y < 0 || x >= width || y >= height) {
         return true;
      }
      // tiles is indexed [row][column], so y picks the row. width and height are in pixels, 16 per
      // tile.
      int code = tiles[y >> 4][x >> 4];
      return code == 1 || code == 2;
   }

   /** 1 on raised ground, else 0. */
   public int floorAt(int x, int y) {
      return x >= 0 && y >= 0 && x < width && y < height && tiles[y >> 4][x >> 4] == 4 ? 1 : 0;
   }
}
