import javax.microedition.lcdui.Graphics;

/**
 * A thing of the map that EntityManager keeps, from a map entity row {kind, x, y, a, b, script}:
 * kind 0 a chest standing at (x, y) (a = chest id into World.chestContents, b = chestIndex into
 * World.chestOpened), kind 1 a trigger zone with its top left at (x, y), a wide and b high, whose
 * script runs when the hero steps into it.
 */
public class Card {
   // /u/chest: action 0 closed, 1 open (World.loadMapGraphics loads it)
   public static SpriteSheet sheet;
   public int kind;
   public int id;
   public int chestIndex;
   public int x, y;
   public int width, height, script;
   public int depthOffset;
   // 7 = opened (EntityManager.add sets it)
   public int state;
   // the hero stood in the zone on the last check
   public boolean inside;

   public Card(short[] row) {
      kind = row[0];
      x = row[1];
      y = row[2];
      // Any kind other than 0 reads a and b as the zone size.
      if (kind == 0) {
         id = row[3];
         chestIndex = row[4];
      } else {
         width = row[3];
         height = row[4];
      }
      script = row[5];
      // sorts with the actors of its floor (their depth key adds floor << 10)
      depthOffset = TileMap.getInstance().floorAt(x, y) << 10;
   }

   public boolean contains(Unit unit) {
      // The right and bottom edges are excluded. A chest keeps width and height 0, so it never
      // contains a unit.
      return unit.x >= x && unit.x < x + width && unit.y >= y && unit.y < y + height;
   }

   public void draw(Graphics g) {
      if (kind == 0) {
         // Only chests draw. They show the first frame of action 1 once opened (state 7), and
         // otherwise of action 0.
         sheet.drawFrame(g, sheet.actions[state == 7 ? 1 : 0][0], x - GameManager.camX, y - GameManager.camY);
      }
   }
}
