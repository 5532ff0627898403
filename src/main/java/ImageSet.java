import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Icons of 20x20 pixels laid out in rows in one image. */
public final class ImageSet {
   private Image image;
   private int columns;

   public static ImageSet load(String path) {
      ImageSet set = new ImageSet();
      set.image = Util.loadImage(path);
      // With no image, columns is set to 1 rather than computed, so draw never divides by zero
      // when it has nothing to draw.
      set.columns = set.image == null ? 1 : set.image.getWidth() / 20;
      return set;
   }

   /** Icon id centred on (x, y). */
   public void draw(Graphics g, int id, int x, int y) {
      if (image != null) {
         // Icon id is at column id % columns and row id / columns. With 5 columns, id 7 is cut
         // from (40, 20).
         g.drawRegion(image, id % columns * 20, id / columns * 20, 20, 20, 0, x - 10, y - 10, Graphics.TOP | Graphics.LEFT);
      }
   }
}
