import javax.microedition.lcdui.Graphics;

/**
 * Runs the map's scripts: the entry script (script 0, GameManager state 6), NPC talk, trigger
 * zones and deaths (state 1 while pending). A script is a row of shorts, each command an opcode
 * followed by its arguments (tools/scripts.py assembles them; jump targets are row positions).
 */
public final class ScriptRunner {
   private static ScriptRunner instance;
   public static boolean pending;
   // The current map's scripts, set by World.loadMapData
   public short[][] scripts;
   // Scripts waiting to run, the one running and its position
   private short[] queue = new short[8];
   private int queued;
   private short[] code;
   private int pc;
   // Frames left of a wait (counted down by update, so only in state 6)
   private int wait;
   // Caption drawn in the letterbox of state 6
   private char[] caption;

   public static ScriptRunner getInstance() {
      if (instance == null) {
         instance = new ScriptRunner();
      }
      return instance;
   }

   /** Queues script number script of the current map. */
   public void start(int script) {
      queue[queued++] = (short) script;
      pending = true;
   }

   /** Runs commands until one waits or no script is left. */
   public void run() {
      // Any wait, message, shop, map or story page stops the loop. The next call resumes at the
      // same pc.
      while (wait == 0 && !GameManager.showMessage && !GameManager.showShop && !GameManager.showMap && !GameScene.storyActive) {
         if (code == null || pc >= code.length) {
            if (queued == 0) {
               code = null;
               pending = false;
               return;
            }
            // The oldest queued script runs first, and the rest shift down.
            code = scripts[queue[0]];
            System.arraycopy(queue, 1, queue, 0, --queued);
            pc = 0;
            // Looping back rechecks the blocking conditions before the first command.
            continue;
         }
         short[] c = code;
         switch (c[pc]) {
            case 0: // end
               // Moving pc to the end lets the next pass take the next queued script.
               pc = c.length;
               break;
            case 1: // text: type, length, UTF-16 code units
               MessageBox.getInstance().show(c[pc + 1], chars(c, pc + 3, c[pc + 2]));
               // While playing, state 3 handles the message and goes back to state 1 when it closes
               if (GameManager.state == 1) {
                  GameManager.getInstance().setState(3);
               }
               // A text command takes 3 shorts plus its length.
               pc += 3 + c[pc + 2];
               break;
            case 2: // caption: length, UTF-16 code units (length 0 removes it)
               caption = c[pc + 1] == 0 ? null : chars(c, pc + 2, c[pc + 1]);
               pc += 2 + c[pc + 1];
               break;
            case 3: // wait: frames
               wait = c[pc + 1];
               pc += 2;
               break;
            case 4: // state
               GameManager.getInstance().setState(c[pc + 1]);
               pc += 2;
               break;
            case 5: // shop: type (0 money, 1 item 5/4), shop index
               GameScene.getInstance().openShop(c[pc + 1], c[pc + 2]);
               pc += 3;
               break;
            case 6: // world map
               GameScene.getInstance().initLevelSelect();
               pc++;
               break;
            case 7: // story: text id, image id (-1 none)
               GameScene.getInstance().loadAnimation((byte) c[pc + 1], (byte) c[pc + 2]);
               pc += 3;
               break;
            case 8: // weather: type (-1 reset), frames (-1 endless)
               GameManager.getInstance().startEffect((byte) c[pc + 1], c[pc + 2]);
               pc += 3;
               break;
            case 9: // colour layer: colour high, low, shown
               GameManager.getInstance().layer = colour(c, pc + 1);
               GameManager.showLayer = c[pc + 3] != 0;
               pc += 4;
               break;
            case 10: // override colour: high, low (-1, -1 removes it)
               GameManager.getInstance().overrideLayer = colour(c, pc + 1);
               pc += 3;
               break;
            case 11: // shake: frames
               GameManager.getInstance().shakeFrames = c[pc + 1];
               pc += 2;
               break;
            case 12: // quest marker: room, action (1 add, 0 remove), x, y
               GameManager.updateMarkers(c[pc + 1], 1, c[pc + 2], c[pc + 3], c[pc + 4]);
               pc += 5;
               break;
            case 13: // task state: task, state (1..98 running, -1 finished)
               World.taskStates[c[pc + 1]] = (byte) c[pc + 2];
               pc += 3;
               break;
            case 14: // jump if a task has a state: task, state, target
               // Targets are absolute positions in the script's row.
               pc = World.taskStates[c[pc + 1]] == c[pc + 2] ? c[pc + 3] : pc + 4;
               break;
            case 15: // jump if the bag holds enough: type, id, count, target
               pc = Player.countItems(c[pc + 1], c[pc + 2]) >= c[pc + 3] ? c[pc + 4] : pc + 5;
               break;
            case 16: // give: type (0 money, 8 a skill learnt by its flag), id, count (negative takes)
               if (c[pc + 1] == 0) {
                  Player.addMoney(c[pc + 3]);
               } else if (c[pc + 1] == 8) {
                  // Field 1 of a skill holds its flag bit negated. A value of -3 sets bit 3.
                  Player.skillFlags |= 1 << -World.skills[c[pc + 2]][1];
               } else if (c[pc + 3] < 0) {
                  // A negative count takes that many items.
                  Player.getInstance().removeItem(c[pc + 1], c[pc + 2], -c[pc + 3]);
               } else {
                  Player.getInstance().addItem(ItemData.create(c[pc + 1], c[pc + 2], c[pc + 3]));
               }
               // Every form of give takes 4 shorts, even when count is unused.
               pc += 4;
               break;
            case 17: // open a world map node
               World.nodeOpen[c[pc + 1]] = true;
               pc += 2;
               break;
            case 18: // battle end: has next (1 = the final battle, the end goes to the title screen)
               GameManager.battleOver = true;
               GameManager.hasNext = c[pc + 1] != 0;
               // a challenge win uploads as a win over the opponent, the final battle as a plain score
               GameScene.getInstance().setUploadType(GameManager.hasNext ? 0 : 1);
               GameManager.getInstance().showDialog(GameManager.hasNext ? "\u606d\u559c\u901a\u5173\uff01\u662f\u5426\u4e0a\u4f20\u6210\u7ee9\uff1f"
                     : "\u6311\u6218\u6210\u529f\uff01\u662f\u5426\u4e0a\u4f20\u6210\u7ee9\uff1f", "\u4e0a\u4f20", "\u8fd4\u56de");
               GameManager.getInstance().setState(3);
               pc += 2;
               break;
         }
      }
   }

   private static char[] chars(short[] c, int from, int length) {
      char[] text = new char[length];
      for (int i = 0; i < length; i++) {
         // Each short is one UTF-16 code unit.
         text[i] = (char) c[from + i];
      }
      return text;
   }

   private static int colour(short[] c, int at) {
      // The mask stops a negative low short from spreading its sign. High 0x00FF and low 0x8000
      // give 0x00FF8000, while -1, -1 gives -1.
      return (c[at] & 0xFFFF) << 16 | c[at + 1] & 0xFFFF;
   }

   /** State 6: counts a wait down and plays a story page. */
   public void update() {
      if (wait > 0) {
         wait--;
      }
      // Story pages advance here while state 6 runs the entry script.
      if (GameScene.storyActive) {
         GameScene.getInstance().updateAnimation();
      }
   }

   /** State 6: the letterbox of the entry script and its caption. */
   public void draw(Graphics g) {
      g.setColor(0);
      // The bars are 24 pixels at the top and bottom of the 320-pixel screen. The caption is
      // centred in the lower bar.
      g.fillRect(0, 0, 240, 24);
      g.fillRect(0, 296, 240, 24);
      if (caption != null) {
         g.setColor(0xFFFFFF);
         g.drawChars(caption, 0, caption.length, 120, 308 - Fonts.textOffset, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /** Forgets what ran on the last map and queues the new map's entry script (script 0). */
   public void clear() {
      // Dropping queued and code discards scripts left from the previous map.
      queued = 0;
      code = null;
      wait = 0;
      caption = null;
      // After clear, the entry script is the only one queued.
      start(0);
   }
}
