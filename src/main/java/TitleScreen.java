import javax.microedition.lcdui.Graphics;

/** The title screen and its menu. */
public final class TitleScreen implements Renderable {
   private static TitleScreen instance;
   public static String[] aboutLines = {};
   public static short[][] captions = new short[8][];

   public static TitleScreen getInstance() {
      if (instance == null) {
         instance = new TitleScreen();
      }
      return instance;
   }

   public void enter() {
   }

   public void exit() {
   }

   public void update() {
   }

   public void render(Graphics g) {
   }
}
