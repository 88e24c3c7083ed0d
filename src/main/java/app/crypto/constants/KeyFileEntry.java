/*
 * Names one card file by its file id, as the key file sets do.
 */
package app.crypto.constants;

public final class KeyFileEntry {
   public final int fileId;

   public KeyFileEntry(int fileId) {
      this.fileId = fileId;
   }
}
