import javax.microedition.lcdui.Graphics;

/** Text messages (closed with the keys of 12304), toasts and chest descriptions. */
public final class MessageBox {
   private static MessageBox instance;
   // Word-wrapped lines of the text shown, the first line of the page shown, and its box type
   private char[][] lines = new char[16][];
   private int lineCount, page, type;
   // Chest whose contents are described, -1 while a text shows
   private int chest = -1;
   // Toast text and the frames it has left
   private String toast;
   private int toastFrames;

   public static MessageBox getInstance() {
      if (instance == null) {
         instance = new MessageBox();
      }
      return instance;
   }

   /** Type 5 is a short notice in a small centred box; other types a box at the bottom, 4 lines a page. */
   public void show(int type, char[] text) {
      this.type = type;
      int width = type == 5 ? 136 : 200;
      lineCount = 0;
      page = 0;
      chest = -1;
      int start = 0, used = 0;
      for (int i = 0; i < text.length; i++) {
         // The character that overflows the width starts the next line
         if ((used += Fonts.font.charWidth(text[i])) > width) {
            lines[lineCount++] = copy(text, start, i);
            start = i;
            used = Fonts.font.charWidth(text[i]);
         }
      }
      // The last line is always stored, so empty text still gives one empty line.
      lines[lineCount++] = copy(text, start, text.length);
      GameManager.showMessage = true;
   }

   private static char[] copy(char[] text, int from, int to) {
      char[] line = new char[to - from];
      System.arraycopy(text, from, line, 0, line.length);
      return line;
   }

   /** The keys of 12304 turn to the next page, or close the box after the last one. */
   public void update() {
      if (GameCanvas.consumeKey(12304)) {
         // A chest listing has one page, so any key of 12304 closes it. The short-circuit keeps
         // page unchanged in that case.
         if (chest < 0 && (page += 4) < lineCount) {
            // Returning keeps the box open on the next page.
            return;
         }
         GameManager.showMessage = false;
      }
   }

   public void draw(Graphics g) {
      if (chest >= 0) {
         GameScene.getInstance().drawPanel(g, 15, 30, 90, 180, 40 + World.chestContents[chest].length * 20);
         for (int i = 0; i < World.chestContents[chest].length; i++) {
            GameScene.getInstance().drawItemAmount(g, World.chestContents[chest][i][0], World.chestContents[chest][i][1], 50, 104 + i * 20,
                  World.chestContents[chest][i][2], 0);
         }
         return;
      }
      // A page shows at most 4 lines. The last page may show fewer.
      int shown = lineCount - page > 4 ? 4 : lineCount - page;
      int height = 16 + shown * (Fonts.lineHeight + 2);
      // Type 5 is centred on y 160. Other types end at y 312, so their box grows upward with the
      // line count.
      int top = type == 5 ? 160 - (height >> 1) : 312 - height;
      GameScene.getInstance().drawPanel(g, 15, type == 5 ? 44 : 12, top, type == 5 ? 152 : 216, height);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < shown; i++) {
         g.drawChars(lines[page + i], 0, lines[page + i].length, 120, top + 8 + i * (Fonts.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
      }
      // More pages follow
      if (page + 4 < lineCount && (GameCanvas.tickCount & 4) == 0) {
         g.fillTriangle(220, 300, 228, 300, 224, 306);
      }
   }

   /** A toast, drawn by drawOverlay for frames frames. */
   public void showText(String text, int frames) {
      toast = text;
      toastFrames = frames;
      GameManager.showToast = true;
   }

   public void drawOverlay(Graphics g) {
      // The panel leaves 12 pixels on each side of the toast text.
      int width = Fonts.font.stringWidth(toast) + 24;
      GameScene.getInstance().drawPanel(g, 4, 120 - (width >> 1), 40, width, Fonts.lineHeight + 8);
      Draw.string(g, toast, 120, 44, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      // The count falls once per drawn frame, so a toast lasts frames draws.
      if (--toastFrames <= 0) {
         GameManager.showToast = false;
      }
   }

   /** Lists what chest number chest holds: World.chestContents[chest] rows {type, id, count}. */
   public void showItem(int chest) {
      this.chest = chest;
      GameManager.showMessage = true;
   }
}
