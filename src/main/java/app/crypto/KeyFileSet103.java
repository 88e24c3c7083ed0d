package app.crypto;

import app.crypto.constants.KeyFileEntry;

/** The key files of a card of file system type 103. */
public final class KeyFileSet103 extends KeyFileSet {
   public KeyFileSet103() {
      this.slotCount = -1;
      this.indexFile = new KeyFileEntry(0x5001);
      this.primaryFile = new KeyFileEntry(0x5002);
      this.secondaryFile = new KeyFileEntry(0x5003);
      this.slotFile = new KeyFileEntry(0x5004);
   }
}
