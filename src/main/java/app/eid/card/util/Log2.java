package app.eid.card.util;

/**
 * Marks a failure that a command recovered from; the caller hands it no message, so nothing is
 * kept.
 */
public final class Log2 {
   private Log2() {
   }

   public static void report() {
   }
}
