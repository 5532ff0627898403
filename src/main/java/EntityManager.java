/** The map's entities (Cards), kept in depth order for GameScene2.drawWorld. */
public final class EntityManager {
   private static EntityManager instance;
   public int count;
   public Card[] entities = new Card[0];
   public short[] order = new short[0];

   public static EntityManager getInstance() {
      if (instance == null) {
         instance = new EntityManager();
      }
      return instance;
   }

   public void clear() {
      count = 0;
   }

   public void update() {
   }

   public void refresh() {
   }

   public void add(Card card, int state) {
   }
}
