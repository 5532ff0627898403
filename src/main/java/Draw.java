import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Anchors of string, number and symbol are Graphics anchors, VCENTER included;
 * 0 means top left. Glyph texts are arrays of glyph ids drawn from the glyph sheet at 12 pixels a
 * glyph; mode -1 draws them in the Graphics' current colour, modes 0..2 in the colours below.
 */
public final class Draw {
   private static final int[] modeColors = {0x5A3A1A, 0x6A482C, 0x808080};
   private static final int[] numberColors = {0xFFFFFF, 0xFFF4B4, 0xFFFFFF, 0xFFF4B4, 0xFFFFFF, 0xFFFFFF, 0xFFE070};
   public static boolean clipEnabled;
   public static int clipX, clipY, clipWidth, clipHeight;
   // effect animations drawn by drawFrame
   private static SpriteSheet effects;

   private static int left(int x, int width, int anchor) {
      // HCENTER wins over RIGHT. The half width rounds down, so width 15 centred on x 100 starts
      // at 93.
      return (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
   }

   private static int top(int y, int height, int anchor) {
      return (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
   }

   public static void string(Graphics g, String s, int x, int y, int anchor, int colour) {
      g.setColor(colour);
      // The text is always drawn from its top left, because MIDP drawString rejects VCENTER.
      // Working out the corner here lets callers pass VCENTER anyway.
      g.drawString(s, left(x, Fonts.font.stringWidth(s), anchor), top(y, Fonts.lineHeight, anchor), Graphics.TOP | Graphics.LEFT);
   }

   public static void number(Graphics g, int value, int x, int y, int style, int anchor) {
      // style wraps over the seven colours and must not be negative.
      string(g, String.valueOf(value), x, y, anchor, numberColors[style % numberColors.length]);
   }

   /** value/max, centred on (x, y). */
   public static void fraction(Graphics g, int value, int max, int x, int y, int style) {
      string(g, value + "/" + max, x, y, Graphics.HCENTER | Graphics.VCENTER, numberColors[style % numberColors.length]);
   }

   /** One glyph with its top left at (x, y); the glyph sheet is a placeholder, so a glyph is a box. */
   public static void glyph(Graphics g, int id, int mode, int x, int y) {
      if (mode >= 0) {
         // Mode -1 keeps the current colour, and other modes wrap over three colours.
         g.setColor(modeColors[mode % modeColors.length]);
      }
      // A 10x10 box one pixel inside its 12-pixel cell.
      g.drawRect(x + 1, y + 1, 9, 9);
   }

   /**
    * A glyph text. Anchor 0 puts its top left at (x, y); any other anchor centres it on y, and
    * anchor bit 2 also centres it on x.
    */
   public static void text(Graphics g, short[] glyphs, int mode, int x, int y, int anchor) {
      if ((anchor & 2) != 0) {
         // This is half the text width: 5 glyphs are 60 pixels wide, so x moves 30 left.
         x -= glyphs.length * 6;
      }
      if (anchor != 0) {
         y -= 6;
      }
      for (int i = 0; i < glyphs.length; i++) {
         glyph(g, glyphs[i], mode, x + i * 12, y);
      }
   }

   /** A small sign (3 is the times sign) in the colour of a number style. */
   public static void symbol(Graphics g, int id, int x, int y, int style, int anchor) {
      g.setColor(numberColors[style % numberColors.length]);
      // drawRect with size 6 covers 7 pixels, matching the 7 used for anchoring.
      g.drawRect(left(x, 7, anchor), top(y, 7, anchor), 6, 6);
   }

   public static void image(Graphics g, Image img, int transform, int x, int y, int anchor) {
      if (img != null) {
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
   }

   /** Frame number frame of effect animation animation, at (x, y). */
   public static void drawFrame(Graphics g, int animation, int frame, int x, int y) {
      if (effects == null) {
         // Loaded on first use and kept for later calls.
         effects = SpriteSheet.load("/u/fx");
      }
      // Both animation and frame wrap, so callers' counters can keep growing.
      short[] frames = effects.actions[animation % effects.actions.length];
      effects.drawFrame(g, frames[frame % frames.length], x, y);
   }

   public static void drawLayer(Graphics g, int colour, int x, int y, int width, int height) {
      g.setColor(colour);
      g.fillRect(x, y, width, height);
   }

   /** While enabled, sprite sheet frames are drawn inside the area set by setClip. */
   public static void setClipEnabled(boolean enabled) {
      clipEnabled = enabled;
   }

   public static void setClip(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
   }
}
