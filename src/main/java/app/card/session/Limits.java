package app.card.session;

/** The PIN lengths the card takes; CardCommands sets them. */
public final class Limits {
   public static long minPinLength;
   public static long maxPinLength;

   private Limits() {
   }
}
