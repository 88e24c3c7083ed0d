package app.crypto;

/**
 * version holds the occupied-slot bit mask read from the secondary file.
 */
public final class KeyHeader {
   public short version = 0;

   KeyHeader() {
   }
}
