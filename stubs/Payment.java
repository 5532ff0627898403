/**
 * STAND-IN for the operator's SMS billing service, which is not rebuilt. It sends nothing and
 * charges nothing: every payment answers unpaid. Only a test's own call to answerForTest may
 * change the answer; the game never calls it.
 */
public final class Payment {
   private static boolean answer;

   /** Asks the player to pay price (in yuan) for goods; true when paid. */
   public static boolean pay(int price, String goods) {
      return answer;
   }

   /** Tests only: sets what pay answers. */
   public static void answerForTest(boolean paid) {
      answer = paid;
   }
}
