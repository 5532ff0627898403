import javax.microedition.lcdui.Graphics;

/**
 * A living actor: the hero, the companion, an NPC, a monster, a boss or the challenge opponent.
 * counts[] are its stats (getStat reads them): 0..4 attributes, 5 max hp, 6 attack, 7 defence,
 * 8 max mana, 9..17 further stats.
 */
public class Unit extends Actor {
   public byte side;
   public int hp;
   public int energy;
   public int direction;
   public int[] counts = new int[18];

   public Unit() {
      isUnit = true;
   }

   public static boolean isHostile(byte side, byte other) {
      return false;
   }

   public int getStat(byte stat) {
      return counts[stat];
   }

   public int distanceTo(Unit other) {
      return Math.abs(other.x - x) + Math.abs(other.y - y);
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void setDirection(byte direction) {
      this.direction = direction;
   }

   public void setAnimation(int animation) {
   }

   public int getFacingAnimation(int state) {
      return state;
   }

   public void placeOnMap() {
   }

   public void resetState() {
   }

   public void recalcStats() {
   }
}
