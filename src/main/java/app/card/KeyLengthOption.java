/*
 * Two key lengths, 8 and 16, each with its byte count in length.
 */
package app.card;

public enum KeyLengthOption {
   TEID_LENGTH_8(8),
   TEID_LENGTH_16(16);

   public final int length;

   KeyLengthOption(int length) {
      this.length = length;
   }
}
