/** The map's entities (Cards), kept in depth order for GameManager.drawWorld. */
public final class EntityManager {
   private static EntityManager instance;
   public int count;
   public Card[] entities = new Card[0];
   // indexes into entities, sorted by y + depthOffset
   public short[] order = new short[0];

   public static EntityManager getInstance() {
      if (instance == null) {
         instance = new EntityManager();
      }
      return instance;
   }

   /**
    * Forgets what the trigger zones saw: a zone the hero stands in now (where the map load put
    * him) waits until he has left it and comes back.
    */
   public void clear() {
      for (int i = 0; i < count; i++) {
         // Chests always end up false here.
         entities[i].inside = entities[i].kind == 1 && entities[i].contains(Player.hero);
      }
   }

   /** Runs the script of a trigger zone the hero has just stepped into. */
   public void update() {
      for (int i = 0; i < count; i++) {
         Card card = entities[i];
         if (card.kind == 1) {
            boolean in = card.contains(Player.hero);
            if (in && !card.inside) {
               // Only the step into the zone runs the script. Standing inside runs nothing more.
               ScriptRunner.getInstance().start(card.script);
            }
            card.inside = in;
         }
      }
   }

   /** Re-sorts order by depth (insertion sort: the order of the last frame is nearly right). */
   public void refresh() {
      for (int i = 1; i < count; i++) {
         short moved = order[i];
         int j = i - 1;
         // Strict > leaves cards of equal depth in their current order.
         while (j >= 0 && depth(order[j]) > depth(moved)) {
            order[j + 1] = order[j];
            j--;
         }
         order[j + 1] = moved;
      }
   }

   private int depth(int i) {
      return entities[i].y + entities[i].depthOffset;
   }

   /** Adds the card unless it is there already, and sets its state (7 = opened chest). */
   public void add(Card card, int state) {
      // The state is set before the duplicate check, so adding a card again still updates it.
      card.state = state;
      for (int i = 0; i < count; i++) {
         if (entities[i] == card) {
            return;
         }
      }
      if (count == entities.length) {
         // Both arrays grow by 4 together, so order always has a slot for every card.
         Card[] grown = new Card[count + 4];
         System.arraycopy(entities, 0, grown, 0, count);
         entities = grown;
         short[] grownOrder = new short[count + 4];
         System.arraycopy(order, 0, grownOrder, 0, count);
         order = grownOrder;
      }
      entities[count] = card;
      // New cards go last, and the next refresh moves them to their depth.
      order[count] = (short) count;
      count++;
   }

   /** The chest within 12 pixels of (x, y), or null. */
   public Card cardAt(int x, int y) {
      for (int i = 0; i < count; i++) {
         Card card = entities[i];
         // Returns the first chest in add order inside a 25x25 box around the point, not the
         // nearest one.
         if (card.kind == 0 && Math.abs(card.x - x) <= 12 && Math.abs(card.y - y) <= 12) {
            return card;
         }
      }
      return null;
   }
}
