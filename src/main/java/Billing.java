import javax.microedition.lcdui.Graphics;

/**
 * Purchase offers: the mall (menuEntry), money running short (shortageEntry) and revive at death
 * (reviveEntry). Confirm pays through Payment and gives the entry's goods when paid; the right soft
 * key cancels. update() runs the offer and answers false once it is done.
 */
public final class Billing {
   private static Billing instance;
   // true from open() until the offer is done: the payment may cover the canvas (no pause screen)
   public static boolean inBattle;
   /**
    * The entries index titles, offers, prices and amounts in step. init must have run before open
    * or paint.
    */
   public static final int menuEntry = 0, shortageEntry = 1, reviveEntry = 2;
   private static String[] titles, offers;
   // price in yuan and money given (0: the revive entry, full hp instead)
   private static int[] prices, amounts;
   private static boolean enabled;
   private int entry;
   // 0 offer, 1 result message, 2 done
   private byte state = 2;
   // 1 paid, 3 refused, cancelled or failed
   private int result;
   private String message;

   public static Billing getInstance() {
      if (instance == null) {
         instance = new Billing();
      }
      return instance;
   }

   public static void init() {
      titles = new String[]{"\u5546\u57ce", "\u91d1\u94b1\u4e0d\u8db3", "\u590d\u6d3b"};
      offers = new String[]{"\u82b1\u8d392\u5143\u8d2d\u4e7020000\u91d1\u94b1\uff1f",
            "\u82b1\u8d392\u5143\u8d2d\u4e7020000\u91d1\u94b1\uff1f",
            "\u82b1\u8d391\u5143\u539f\u5730\u590d\u6d3b\u5e76\u6062\u590d\u5168\u90e8\u751f\u547d\uff1f"};
      prices = new int[]{2, 2, 1};
      amounts = new int[]{20000, 20000, 0};
   }

   public static void initialize() {
      enabled = true;
   }

   public static boolean isEnabled() {
      return enabled;
   }

   /** Shows the offer of entry; mode (0 menu, 1 death, 2 shortage) changes nothing here. */
   public void open(int entry, int mode) {
      this.entry = entry;
      state = 0;
      // result starts at 3, so a cancel and a failed payment both read as refused to getResult.
      result = 3;
      inBattle = true;
   }

   /** Runs the offer a frame; false once it is done. */
   public boolean update() {
      switch (state) {
         case 0:
            // Confirm is checked first, and a frame that consumes it never looks at the cancel
            // key.
            if (GameCanvas.consumeKey(4112)) {
               if (Payment.pay(prices[entry], titles[entry])) {
                  result = 1;
                  // An amount of 0 marks the revive entry. It sets hp to getStat((byte) 5) instead
                  // of giving money.
                  if (amounts[entry] > 0) {
                     Player.addMoney(amounts[entry]);
                  } else {
                     Player.hero.hp = Player.hero.getStat((byte) 5);
                  }
                  message = "\u8d2d\u4e70\u6210\u529f\uff01";
               } else {
                  message = "\u652f\u4ed8\u672a\u5b8c\u6210\uff0c\u8d2d\u4e70\u5931\u8d25\u3002";
               }
               // A result message follows whether or not the payment went through. Only confirm
               // reaches state 1, so message is always set by then.
               state = 1;
            } else if (GameCanvas.consumeKey(8192)) {
               state = 2;
            }
            break;
         case 1:
            if (GameCanvas.consumeKey(12304)) {
               state = 2;
            }
            break;
         default:
            break;
      }
      // state starts at 2, so update before any open answers false at once. Reaching done also
      // clears inBattle.
      if (state == 2) {
         inBattle = false;
         return false;
      }
      return true;
   }

   public void paint(Graphics g) {
      if (state == 2) {
         return;
      }
      GameScene.getInstance().drawPanel(g, 14, 32, 58, 176, 204);
      GameScene.getInstance().drawPanel(g, 15, 40, 74, 160, 150);
      Draw.string(g, titles[entry], 120, 90, Graphics.HCENTER | Graphics.VCENTER, 0xFFE070);
      String text = state == 0 ? offers[entry] : message;
      // wrap at 150 pixels
      int y = 110;
      int start = 0;
      int width = 0;
      // The character that passes 150 pixels starts the next line. With 16-pixel characters, 9 fit
      // (144) and the tenth opens line two.
      for (int i = 0; i < text.length(); i++) {
         width += Fonts.font.charWidth(text.charAt(i));
         if (width > 150) {
            Draw.string(g, text.substring(start, i), 45, y, 0, 0xFFFFFF);
            y += Fonts.lineHeight + 2;
            start = i;
            width = Fonts.font.charWidth(text.charAt(i));
         }
      }
      Draw.string(g, text.substring(start), 45, y, 0, 0xFFFFFF);
      Draw.string(g, state == 0 ? "\u786e\u5b9a" : "\u5173\u95ed", 58, 250, Graphics.LEFT | Graphics.VCENTER, 0xFFFFFF);
      if (state == 0) {
         Draw.string(g, "\u53d6\u6d88", 182, 250, Graphics.RIGHT | Graphics.VCENTER, 0xFFFFFF);
      }
   }

   public int getResult() {
      return result;
   }
}
