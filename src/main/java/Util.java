import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Util {
   /**
    * Reads one table: a row count, then each row as its length followed by its values, all as
    * big-endian shorts. Several tables may follow each other in one stream.
    */
   public static short[][] readShorts(DataInputStream stream) throws IOException {
      // The stream must stand at the start of a table. A negative count throws
      // NegativeArraySizeException, and a stream that ends early throws EOFException.
      short[][] table = new short[stream.readShort()][];
      for (int row = 0; row < table.length; row++) {
         table[row] = new short[stream.readShort()];
         for (int i = 0; i < table[row].length; i++) {
            table[row][i] = stream.readShort();
         }
      }
      return table;
   }

   /** Loads a PNG resource; a missing or broken one gives null. */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * The direction from the origin to (dx, dy) in whole degrees, 0..359, counted from the right
    * towards the bottom of the screen: 90 points down and 180 left.
    */
   public static int angle(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }
      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      // atan of the smaller over the larger side, 0..45 degrees, from a rational approximation
      double t = ax > ay ? (double) ay / ax : (double) ax / ay;
      // This is exact at t 0 and 1, 0 and 45 degrees. At t 0.5 it gives 0.5 * (45 + 7.83) = 26.4,
      // so 26 (true value 26.57).
      int deg = (int) (t * (45.0 + 15.66 * (1.0 - t)) + 0.5);
      if (ay > ax) {
         deg = 90 - deg;
      }
      if (dx < 0) {
         deg = 180 - deg;
      }
      if (dy < 0) {
         deg = 360 - deg;
      }
      // A direction just above the right comes out as 360 - 0, which the modulo turns into 0.
      return deg % 360;
   }
}
