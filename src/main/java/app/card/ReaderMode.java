package app.card;

/**
 * Whether the card verifies its PIN as a challenge encrypted under a PIN-derived key; such a
 * card also locks the challenge length to its key type.
 */
public final class ReaderMode {
   public boolean smartCard;

   public boolean isSmartCard() {
      return this.smartCard;
   }
}
