import javax.microedition.lcdui.Graphics;

/** A thing of the map that EntityManager keeps: a chest or a trigger zone. */
public class Card {
   public int id;
   public int chestIndex;
   public int x, y;
   public int depthOffset;

   public void draw(Graphics g) {
   }
}
