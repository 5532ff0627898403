import javax.microedition.lcdui.Graphics;

/** Purchase offers: the mall, money shortage and revive. The payment goes through Payment. */
public final class Billing {
   private static Billing instance;
   public static boolean inBattle;
   public static int menuEntry = 0, shortageEntry = 1, reviveEntry = 2;

   public static Billing getInstance() {
      if (instance == null) {
         instance = new Billing();
      }
      return instance;
   }

   public static void init() {
   }

   public static void initialize() {
   }

   public static boolean isEnabled() {
      return true;
   }

   public void open(int entry, int mode) {
   }

   /** Runs the offer a frame; false once it is done. */
   public boolean update() {
      return false;
   }

   public void paint(Graphics g) {
   }

   public int getResult() {
      return 3;
   }
}
