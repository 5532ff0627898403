import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
   public static Midlet midlet;
   private Thread thread;
   private boolean destroyed;

   public Midlet() {
      // The static field lets other classes reach the running MIDlet.
      midlet = this;
   }

   protected final void startApp() {
      GameCanvas canvas = GameCanvas.getInstance();
      Display.getDisplay(this).setCurrent(canvas);
      // startApp runs again after a pause, but the game loop is started only once.
      if (this.thread == null) {
         // The canvas runs the game loop on its own thread.
         this.thread = new Thread(canvas);
         this.thread.start();
      }
   }

   protected final void pauseApp() {
   }

   /**
    * The two ways out: GameCanvas.run calls this once its loop has ended, and the phone calls it
    * on close, which must end the loop too. Either way the MIDlet is destroyed once.
    */
   protected final void destroyApp(boolean unconditional) {
      if (!this.destroyed) {
         // The flag is set before stop. A call back into destroyApp from the ending loop therefore
         // does nothing.
         this.destroyed = true;
         GameCanvas.getInstance().stop();
         this.notifyDestroyed();
      }
   }
}
