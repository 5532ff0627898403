import javax.microedition.lcdui.Graphics;

/** Runs the map's scripts: the entry script, NPC talk, triggers and deaths. */
public final class ScriptRunner {
   private static ScriptRunner instance;
   public static boolean pending;

   public static ScriptRunner getInstance() {
      if (instance == null) {
         instance = new ScriptRunner();
      }
      return instance;
   }

   public void run() {
   }

   public void update() {
   }

   public void draw(Graphics g) {
   }

   public void clear() {
   }
}
