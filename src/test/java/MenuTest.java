/*
 * Key-driven tests for the character menu (GameManager state 2) and the save in state 7, run
 * against a small item, skill and shop table that replaces the game's data for the whole class.
 * Each test puts items in the bag, moves through tabs and pop-ups with press, and then checks
 * money, bag counts, equipped pieces or save slots. The game's own tables go back in place after
 * the last test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Character menu (GameManager state 2) and the system menu's save (state 7), driven by keys. */
public class MenuTest {
   /**
    * The game's own tables, kept so restore can put them back once every test has run on the
    * replacement data.
    */
   private static short[][][] items, shops;
   private static short[][] skills;

   @BeforeClass
   public static void boot() throws Exception {
      MicroEmuHeadless.init();
      GameScene.getInstance();
      items = ItemData.items;
      skills = World.skills;
      shops = World.shopItems;
      // {icon, level, price unit, back, kind, stat count, stat, value}
      short[] armour = {0, 1, 10, 0, 0, 1, 7, 3};
      // The first index is the kind and the second is the id. Kind 1 holds two swords: id 0 needs
      // level 1 and id 1 needs level 9. Kinds 2 to 4 share one armour row. Kind 5 holds a
      // consumable with price unit 4 and stat 5 worth 50, which turns hp 1 into 51 in use. Kind 5
      // also holds id 1, with price unit 6, which inlays as the gem.
      ItemData.items = new short[][][] {{}, {{0, 1, 10, 0, 0, 1, 6, 5}, {0, 9, 10, 0, 0, 1, 6, 9}}, {armour},
            {armour}, {armour}, {{0, 1, 4, 0, 0, 1, 5, 50}, {0, 1, 6, 0, 1, 1, 6, 2}}};
      World.skills = new short[][] {{0, 1, 5, 120, 40, 3, 30, 100}};
      // Shop 0 lists the kind 5 consumable first, then the level 1 sword.
      World.shopItems = new short[][][] {{{5, 0}, {1, 0}}};
   }

   @AfterClass
   public static void restore() {
      ItemData.items = items;
      World.skills = skills;
      World.shopItems = shops;
      // Leaves the player in a fresh state for any test class that runs next.
      Player.reset();
   }

   @Before
   public void play() {
      Player.reset();
      // 1000 is the base from which every money assertion subtracts or adds.
      Player.money = 1000;
      World.mapId = World.currentMapId = 0;
      GameManager.showMessage = false;
      // Each test starts inside the character menu on map 0 with no message showing.
      GameManager.getInstance().setState(2);
   }

   private static void press(int mask) {
      // The mask lasts for exactly one update, so each call is one key press; nothing is rendered.
      GameCanvas.keyState = mask;
      GameManager.getInstance().update();
   }

   /** The pop-up of the first piece of bag row (0..3 equipment types, 4 consumables). */
   private static void itemPopup(int row) {
      press(1); // equipment tab
      // 4116 combines the bits 4096, 16 and 4.
      press(4116);
      for (int i = 0; i < row; i++) {
         press(4);
      }
      press(1); // into the bag
      // 4112 combines the bits 4096 and 16. StartTest maps FIRE to 16 and key -6 to 4096.
      press(4112);
   }

   @Test
   public void equip() {
      short[] sword = Player.bag[1][0] = ItemData.create(1, 0, 1);
      itemPopup(0);
      press(8); // equip, the last but one
      press(8);
      press(4112);
      assertSame(sword, Player.equipped[1]);
      assertTrue(GameManager.showMessage);
   }

   @Test
   public void equipRefusedBelowTheLevel() {
      short[] sword = Player.bag[1][0] = ItemData.create(1, 1, 1);
      itemPopup(0);
      press(8); // equip, the last but one
      press(8);
      press(4112);
      // Hero is at level 1 after reset, below the level 9 this sword needs, so slot 1 stays empty
      // and the sword stays in the bag.
      assertEquals(0, Player.equipped[1][0]);
      assertSame(sword, Player.bag[1][0]);
   }

   @Test
   public void use() {
      Player.bag[5][0] = ItemData.create(5, 0, 2);
      Player.hero.hp = 1;
      itemPopup(4);
      press(4112);
      assertEquals(51, Player.hero.hp);
      // One of the two potions is consumed.
      assertEquals(1, Player.countItems(5, 0));
   }

   @Test
   public void useRefusedAtFullHealth() {
      Player.bag[5][0] = ItemData.create(5, 0, 2);
      // Stat 5 is the hero's full hp, so hp is set to the maximum and the potion has nothing to
      // heal.
      int full = Player.hero.hp = Player.hero.getStat((byte) 5);
      itemPopup(4);
      press(4112);
      assertEquals(full, Player.hero.hp);
      assertEquals(2, Player.countItems(5, 0));
   }

   @Test
   public void quickSlot() {
      Player.bag[5][0] = ItemData.create(5, 0, 2);
      itemPopup(4);
      press(4);
      press(4112);
      press(1); // slot 2
      press(4112);
      // The quick slot holds kind 5, id 0.
      assertArrayEquals(new short[] {5, 0, 0}, Player.quickSlots[1]);
   }

   @Test
   public void sell() {
      Player.bag[5][0] = ItemData.create(5, 0, 2);
      itemPopup(4);
      press(4);
      press(4);
      press(4112);
      press(1); // 2 of them
      press(4112);
      // Selling two potions at price unit 4 × 5 each: 1000 + 40 = 1040.
      assertEquals(1000 + 4 * 5 * 2, Player.money);
      assertEquals(0, Player.countItems(5, 0));
   }

   @Test
   public void enhancePunchAndInlay() {
      Player.bag[1][0] = ItemData.create(1, 0, 1);
      Player.bag[5][0] = ItemData.create(5, 1, 1);
      int enhance = ItemData.upgradeCost(1, 0, 1);
      itemPopup(0);
      press(4112); // enhance
      press(4112);
      // Bag entry index 3 holds the enhance level, index 4 the socket count and index 5 the inlaid
      // gem count.
      assertEquals(1, Player.bag[1][0][3]);
      assertEquals(1000 - enhance, Player.money);
      int punch = ItemData.socketCost(1, 0, 1);
      // 12304 adds the 8192 bit to 4112 and closes the result message before the next pop-up.
      press(12304);
      press(4112);
      press(4); // punch
      press(4112);
      press(4112);
      assertEquals(1, Player.bag[1][0][4]);
      assertEquals(1000 - enhance - punch, Player.money);
      press(12304);
      press(4112);
      press(4);
      press(4); // inlay
      press(4112);
      press(4112); // the gem
      assertEquals(1, Player.bag[1][0][5]);
      assertEquals(0, Player.countItems(5, 1));
   }

   @Test
   public void skillUpgrade() {
      press(1);
      press(1); // skills tab
      press(4116);
      press(1); // upgrade
      press(4112);
      press(4112);
      // The upgrade takes 100 from the 1000, which leaves 900.
      assertEquals(900, Player.money);
      press(12304);
      assertEquals(2, Player.skillLevels[0]);
   }

   @Test
   public void shopBuy() {
      press(2); // shop tab
      press(4116);
      press(4112);
      press(1); // 2 of them
      press(4112);
      // A purchase costs price unit × 20 each: 2 × 4 × 20 = 160, so 840 is left.
      assertEquals(1000 - 2 * 4 * 20, Player.money);
      assertEquals(2, Player.countItems(5, 0));
   }

   @Test
   public void shopRefusedWithoutMoney() {
      // One item costs 4 × 20 = 80, so 79 is one short and nothing changes.
      Player.money = 79;
      press(2);
      press(4116);
      press(4112);
      press(4112);
      assertEquals(79, Player.money);
      assertEquals(0, Player.countItems(5, 0));
   }

   @Test
   public void saveFromTheSystemMenu() {
      World.currentSlot = 1;
      Player.level = 4;
      GameScene.getInstance().resetCursor();
      GameManager.getInstance().setState(7);
      press(4); // save
      press(4112);
      press(4112);
      assertTrue(GameManager.showMessage);
      // The slot summary stores used flag 1, map id 0 and level 4.
      assertArrayEquals(new short[] {1, 0, 4}, World.saveSlots[1]);
      Player.money = 0;
      // The summaries are wiped and money is zeroed, so the values that follow must come from
      // storage and not from memory.
      World.saveSlots = new short[2][3];
      World.load();
      assertArrayEquals(new short[] {1, 0, 4}, World.saveSlots[1]);
      // Slot 1 lives in record store s22. Loading it brings back the 1000 that was saved.
      World.getInstance().loadRecord("s22");
      assertEquals(1000, Player.money);
   }
}
