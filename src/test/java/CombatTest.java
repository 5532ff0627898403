/*
 * Each test resets the player, enters map 1 and runs GameManager frames until state 1, closing the
 * entry script's messages as they come. It then zeroes the object and unit counts and adds only
 * the hero. Tests find free ground by scanning the tile grid, add units next to the hero and press
 * keys through Player.update. The checks cover hp, battleState, exp, money, items, level, and the
 * reload of a save after death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hero, monsters and combat on the field map (map 1), driven through Player.update and Unit.update. */
public class CombatTest {
   private static TileMap map;

   @BeforeClass
   public static void boot() {
      MicroEmuHeadless.boot();
      map = TileMap.getInstance();
   }

   /** A fresh hero on the loaded field, alone: the map's actors are taken away. */
   @Before
   public void field() {
      Player.reset();
      World.mapId = 1;
      GameManager.getInstance().enter();
      for (int i = 0; i < 300 && GameManager.state != 1; i++) {
         GameCanvas.keyState = 12304; // closes the entry script's messages
         GameManager.getInstance().update();
      }
      assertEquals(1, GameManager.state);
      // Zeroing the counts drops the map's own actors, so only units a test adds take part.
      GameManager.objectCount = 0;
      GameManager.unitCount = 0;
      GameManager.getInstance().addObject(Player.hero);
      GameCanvas.keyState = 0;
   }

   /**
    * Ground is free when the points 6 px left and right of x are unblocked; for example, x = 100
    * checks 94 and 106.
    */
   private static boolean free(int x, int y) {
      return !map.isBlocked(x - 6, y) && !map.isBlocked(x + 6, y);
   }

   /** Puts the hero, facing right, where the next length pixels to the right are free ground. */
   private static void placeHero(int length) {
      // Scans rows and columns from 24 in 16-pixel steps. From each start the run grows 2 px while
      // the ground is free, so a length of 40 needs all 21 checks, dx = 0 to 40, to pass.
      for (int y = 24; y < map.height; y += 16) {
         for (int x = 24; x < map.width - length; x += 16) {
            int dx = 0;
            while (dx <= length && free(x + dx, y)) {
               dx += 2;
            }
            if (dx > length) {
               Player.hero.setPosition(x, y);
               Player.hero.setDirection((byte) 3);
               return;
            }
         }
      }
      throw new AssertionError("no free ground");
   }

   private static Unit monster(int dx) {
      // Index 0 is the kind: 1 here and 4 for the companion below. Indexes 3 and 4 place the unit
      // dx pixels to the hero's right.
      Unit u = new Unit(new short[] {1, 0, 0, (short) (Player.hero.x + dx), (short) Player.hero.y, 1, 1, -1, 0});
      GameManager.getInstance().addObject(u);
      return u;
   }

   private static void press(int mask) {
      GameCanvas.keyState = mask;
      Player.getInstance().update();
   }

   @Test
   public void attackKillsAMonsterAndPaysExpAndMoney() {
      placeHero(40);
      Unit u = monster(20);
      int life = u.hp;
      press(16);
      assertTrue(u.hp < life);
      assertEquals(2, Player.battleState);
      // Runs up to 200 rounds of an attack press and a hero update, stopping once the monster's hp
      // runs out.
      for (int i = 0; i < 200 && u.hp > 0; i++) {
         press(16);
         Player.hero.update();
      }
      assertEquals(1, GameManager.unitCount); // only the hero is left
      assertEquals(10, Player.exp); // level 1 monster: 10 exp, 5 money
      assertEquals(5, Player.money);
   }

   @Test
   public void aMonsterComesAndHurtsTheHero() {
      placeHero(80);
      Unit u = monster(70);
      int life = Player.hero.hp;
      // The monster starts 70 px away, so it must come within the 22 px the assert checks before a
      // hit lands.
      for (int i = 0; i < 100 && Player.hero.hp == life; i++) {
         u.update();
      }
      assertTrue(Player.hero.hp < life);
      assertTrue(u.distanceTo(Player.hero) <= 22);
      assertEquals(3, Player.battleState); // the hero flinches
   }

   @Test
   public void aMonsterStillFindsTheCompanionAfterAnEarlierUnitIsRemoved() {
      placeHero(80);
      Unit first = monster(70);
      Unit companion = new Unit(new short[] {4, 1, 6, (short) (Player.hero.x + 30), (short) Player.hero.y, 0, 1, -1, 0});
      GameManager.getInstance().addObject(companion);
      Unit u = monster(40);
      // Taking out the unit added before the companion changes the unit list; findTarget must
      // still give the companion's index.
      GameManager.getInstance().removeObject(first);
      assertSame(companion, GameManager.units[GameManager.findTarget(u)]);
      // The kind 4 unit became the companion; clearing it keeps later tests from starting with
      // one.
      Player.companion = null;
   }

   @Test
   public void aWallStopsTheHero() {
      for (int y = 40; y < map.height; y += 16) {
         for (int x = 24; x < map.width - 24; x += 16) {
            // Needs free ground at y and 4 px above, with a blocked point 20 px above, so walking
            // up must stop short of it.
            if (free(x, y) && free(x, y - 4) && map.isBlocked(x, y - 20)) {
               Player.hero.setPosition(x, y);
               for (int i = 0; i < 10; i++) {
                  press(8);
               }
               assertEquals(2, Player.hero.direction);
               assertTrue(Player.hero.y < y); // it walked up
               assertTrue(Player.hero.y > y - 20); // but not into the wall
               assertTrue(free(Player.hero.x, Player.hero.y));
               return;
            }
         }
      }
      throw new AssertionError("no wall with ground below it");
   }

   @Test
   public void aQuickSlotUsesAPotionAndStartsItsCooldown() {
      int potion = -1;
      for (int id = 0; id < ItemData.items[5].length && potion < 0; id++) {
         // Looks for a type 5 item with column 4 at zero, a positive column 5 and column 6 equal
         // to 5.
         if (ItemData.items[5][id][4] == 0 && ItemData.items[5][id][5] > 0 && ItemData.items[5][id][6] == 5) {
            potion = id;
         }
      }
      assertTrue("a potion healing stat 5", potion >= 0);
      Player.getInstance().addItem(ItemData.create(5, potion, 2));
      Player.setShortcut(2, 5, potion); // key 7
      Player.hero.hp = 1;
      press(128);
      assertTrue(Player.hero.hp > 1);
      assertEquals(1, Player.countItems(5, potion));
      // The slot's third value holds the cooldown, 50 after use, so the second press uses nothing.
      assertEquals(50, Player.quickSlots[2][2]);
      press(128); // still cooling down
      assertEquals(1, Player.countItems(5, potion));
   }

   @Test
   public void levellingUpRaisesTheStats() {
      int attack = Player.hero.getStat((byte) 6);
      int life = Player.hero.getStat((byte) 5);
      Player.hero.hp = 1;
      Player.mana = 0;
      // Adds exactly enough exp to level up, plus 7: level 2 with 7 exp left over.
      Player.addExp(Player.expToNext() + 7);
      assertEquals(2, Player.level);
      assertEquals(7, Player.exp);
      assertTrue(Player.hero.getStat((byte) 6) > attack);
      assertTrue(Player.hero.getStat((byte) 5) > life);
      assertEquals(Player.hero.getStat((byte) 5), Player.hero.hp);
      assertEquals(Player.maxMana, Player.mana);
   }

   @Test
   public void deathWithThePaymentRefusedReloadsTheSave() throws Exception {
      try {
         RecordStore.deleteRecordStore("s21");
      } catch (Exception ex) {
         // not there
      }
      World.currentSlot = 0;
      // The save holds this test's state, with money 0 as the last assert shows, so the 999 set
      // after it must vanish on reload.
      assertTrue(World.getInstance().save("s21"));
      Player.money = 999;
      Player.hero.hp = 0;
      Payment.answerForTest(false);
      // An empty frame at hp 0 brings up the revive offer: state 3 with the billing overlay.
      press(0);
      assertEquals(3, GameManager.state);
      assertTrue(GameManager.showBilling);
      GameCanvas.keyState = 4112; // pay: refused
      GameManager.getInstance().update();
      GameCanvas.keyState = 12304; // close the message
      GameManager.getInstance().update();
      assertEquals(0, GameManager.state); // the save loads
      assertFalse(GameManager.showBilling);
      assertEquals(0, Player.money);
      assertTrue(Player.hero.hp > 0);
   }
}
