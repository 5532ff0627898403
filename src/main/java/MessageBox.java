import javax.microedition.lcdui.Graphics;

/** Text messages (closed with the keys of 12304), toasts and chest descriptions. */
public final class MessageBox {
   private static MessageBox instance;

   public static MessageBox getInstance() {
      if (instance == null) {
         instance = new MessageBox();
      }
      return instance;
   }

   public void show(int type, char[] text) {
      GameScene2.showConfirm = true;
   }

   public void update() {
      if (GameCanvas.consumeKey(12304)) {
         GameScene2.showConfirm = false;
      }
   }

   public void draw(Graphics g) {
   }

   public void showText(String text, int frames) {
   }

   public void drawOverlay(Graphics g) {
   }

   public void showItem(int chest) {
   }
}
