import java.util.Random;

public final class RandomUtil {
   private static final Random random = new Random();

   /** A random value from min to max, both ends included. */
   public static int range(int min, int max) {
      // The shift clears the sign bit, so % gives 0..max - min. With min 3 and max 5, the result
      // is 3, 4 or 5.
      return max <= min ? min : min + (random.nextInt() >>> 1) % (max - min + 1);
   }
}
