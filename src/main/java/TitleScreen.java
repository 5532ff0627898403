import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The title screen and its menu: new game, continue, volume, help, about, ranking, the game's
 * web page and exit. New game and continue pick save slot 1 or 2 first.
 */
public final class TitleScreen implements Renderable {
   private static TitleScreen instance;
   public static String[] aboutLines = {"\u7248\u672c 1.0.0", "MIDP 2.0 / CLDC 1.1", "240 x 320",
         "\u64cd\u4f5c\u8bf4\u660e\u89c1\u5e2e\u52a9", "\u5de6\u8f6f\u952e \u786e\u5b9a", "\u53f3\u8f6f\u952e \u8fd4\u56de",
         "\u795d\u60a8\u6e38\u620f\u6109\u5feb", ""};
   // glyph-id captions of the menu items, in menu order; [4] is also the about page's title
   public static short[][] captions = {{640, 641, 642, 643}, {644, 645, 646, 647}, {648, 649, 650, 651},
         {652, 653, 654, 655}, {656, 657, 658, 659}, {660, 661, 662, 663}, {664, 665, 666, 667},
         {668, 669, 670, 671}};
   // 0 menu, 1 save slots, 2 volume, 3 help, 4 about, 5 ranking
   private int page;
   private int cursor;
   // slot page: drawSaveSlots mode (0 list, 1 continue or new game, 2 overwrite), slot, choice
   private int slotMode;
   private int slot;
   private int choice;
   private boolean newGame;
   private int top;

   public static TitleScreen getInstance() {
      if (instance == null) {
         instance = new TitleScreen();
      }
      return instance;
   }

   public void enter() {
      page = 0;
      cursor = 0;
      Sound.play(0);
      GameCanvas.getInstance().startEffect(1);
   }

   public void exit() {
   }

   public void update() {
      switch (page) {
         case 0:
            if (GameCanvas.consumeKey(8)) {
               // Up from the first item wraps to the last.
               cursor = cursor == 0 ? captions.length - 1 : cursor - 1;
            } else if (GameCanvas.consumeKey(4)) {
               // Down from the last item wraps to the first.
               cursor = cursor == captions.length - 1 ? 0 : cursor + 1;
            } else if (GameCanvas.consumeKey(4112)) {
               select();
            }
            return;
         case 1:
            updateSlots();
            return;
         case 2:
            GameScene.updateVolume();
            break;
         case 3:
         case 4:
            // drawAbout's scroll bar runs over aboutLines.length - 5 places: the blank last line stays below
            int last = page == 3 ? GameScene.getInstance().helpLines.length - 5 : aboutLines.length - 6;
            // top stays within 0..last. When last is below 0, neither key moves it.
            if (GameCanvas.consumeKey(8) && top > 0) {
               top--;
            } else if (GameCanvas.consumeKey(4) && top < last) {
               top++;
            }
            break;
         case 5:
            // The ranking page stays open while updateRankPage returns true.
            if (!GameScene.getInstance().updateRankPage()) {
               page = 0;
            }
            return;
         default:
            break;
      }
      // The back key leaves only the volume, help and about pages. The other pages return earlier
      // and handle their own keys.
      if (GameCanvas.consumeKey(8192)) {
         page = 0;
      }
   }

   private void select() {
      switch (cursor) {
         case 0:
         case 1:
            // Item 0 is a new game and item 1 continues. Both open the slot list on slot 1.
            newGame = cursor == 0;
            slotMode = 0;
            slot = 0;
            page = 1;
            return;
         case 2:
            page = 2;
            return;
         case 3:
         case 4:
            top = 0;
            // Items 3 and 4 open pages 3 and 4, so the cursor is the page.
            page = cursor;
            return;
         case 5:
            GameScene.getInstance().requestRankTab(0);
            page = 5;
            return;
         case 6:
            GameCanvas.getInstance().openUrl(Midlet.midlet.getAppProperty("Game-Url"));
            // openUrl pauses as if the browser hid the game; a phone that stays on the game (the
            // emulator shows the URL in a box) never calls showNotify, so the pause screen would stay
            GameCanvas.getInstance().showNotify();
            return;
         default:
            // The last item, exit.
            GameCanvas.getInstance().stop();
            return;
      }
   }

   private void updateSlots() {
      if (GameCanvas.consumeKey(8)) {
         // In the slot list, up and down pick the slot. In a dialog, they pick its first or second
         // choice.
         if (slotMode == 0) {
            slot = 0;
         } else {
            choice = 0;
         }
      } else if (GameCanvas.consumeKey(4)) {
         if (slotMode == 0) {
            slot = 1;
         } else {
            choice = 1;
         }
      } else if (GameCanvas.consumeKey(4112)) {
         switch (slotMode) {
            case 0:
               choice = 0;
               if (World.saveSlots[slot][0] != 0) {
                  // a used slot: continue offers loading or a new game, a new game asks first
                  slotMode = newGame ? 2 : 1;
               } else if (newGame) {
                  startNewGame();
               }
               // an empty slot cannot be continued
               return;
            case 1:
               if (choice == 0) {
                  // Slot 0 is the record store "s21" and slot 1 is "s22", as in startNewGame.
                  World.getInstance().loadRecord(slot == 0 ? "s21" : "s22");
                  World.currentSlot = slot;
                  play();
               } else {
                  choice = 0;
                  // Starting a new game over a used slot asks for confirmation first.
                  slotMode = 2;
               }
               return;
            default:
               if (choice == 0) {
                  startNewGame();
               } else {
                  // Declining the overwrite returns to the slot list, not the menu.
                  slotMode = 0;
               }
               return;
         }
      } else if (GameCanvas.consumeKey(8192)) {
         // Back closes a dialog first, then the slot list.
         if (slotMode == 0) {
            page = 0;
         } else {
            slotMode = 0;
         }
      }
   }

   /**
    * A fresh world and hero on the town map, at the start its header gives; the slot is written
    * at once, so an older game in it is gone (the overwrite confirmation said so).
    */
   private void startNewGame() {
      World.init();
      Player.reset();
      // Reset before the save below, which writes the markers into the slot.
      GameManager.markers = new short[5][4];
      World.currentSlot = slot;
      World.mapId = World.currentMapId = 0;
      try {
         DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s/m0.hy"));
         // In the map header, [3], [4] and [5] are the start x, y and direction.
         short[] header = Util.readShorts(in)[0];
         in.close();
         World.startX = header[3];
         World.startY = header[4];
         World.startDir = header[5];
      } catch (Exception ex) {
         // When the header cannot be read, the start keeps its previous values.
         ex.printStackTrace();
      }
      Player.hero.setPosition(World.startX, World.startY);
      Player.hero.direction = World.startDir;
      // The hero is placed first, because save writes its position and direction into the slot.
      World.getInstance().save(slot == 0 ? "s21" : "s22");
      play();
   }

   private void play() {
      GameManager.getInstance().setState(0);
      GameCanvas.getInstance().setScreen(GameManager.getInstance());
      GameCanvas.getInstance().startEffect(1);
   }

   public void render(Graphics g) {
      Draw.drawLayer(g, 0, 0, 0, 240, 320);
      GameScene scene = GameScene.getInstance();
      switch (page) {
         case 0:
            scene.drawMenuList(g, captions.length, cursor);
            for (int i = 0; i < captions.length; i++) {
               g.setColor(i == cursor ? 0xFFFFFF : 0x808080);
               // Items are spread over 175 pixels from y 93: with 8 captions, item 1 is at 93 +
               // 175 / 8 = 114.
               Draw.text(g, captions[i], -1, 120, 93 + i * 175 / captions.length, 2);
            }
            return;
         case 1:
            // The slot list is always drawn, and a dialog is drawn on top of it.
            scene.drawSaveSlots(g, 0, slot);
            if (slotMode != 0) {
               scene.drawSaveSlots(g, slotMode, choice);
            }
            return;
         case 2:
            scene.drawVolume(g, 1);
            return;
         case 3:
            scene.drawHelp(g, top, 1);
            return;
         case 4:
            scene.drawAbout(g, top);
            return;
         default:
            scene.drawRankPage(g);
            return;
      }
   }
}
