import javax.microedition.lcdui.Font;

/** The device font and the sizes that text layout uses. */
public final class Fonts {
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * This is the width of that one character, and other characters may measure differently.
    */
   public static final int charWidth = font.charWidth('\u4e2d');
   public static final int lineHeight = font.getHeight();
   // Drawing at y - textOffset with a top anchor centres a line on y.
   public static final int textOffset = lineHeight >> 1;
}
