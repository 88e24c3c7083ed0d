package app.crypto;

/**
 * occupiedSlots holds the occupied-slot bit mask read from the secondary file.
 */
public final class KeyHeader {
   public short occupiedSlots = 0;

   KeyHeader() {
   }
}
