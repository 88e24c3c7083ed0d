package app.crypto;

import app.crypto.constants.KeyFileEntry;

/** The key files of a card of file system type 101. */
public final class KeyFileSet101 extends KeyFileSet {
   public KeyFileSet101() {
      this.slotCount = -1;
      this.indexFile = new KeyFileEntry(0x4001);
      this.primaryFile = new KeyFileEntry(0x4002);
      this.secondaryFile = new KeyFileEntry(0x4003);
      this.slotFile = new KeyFileEntry(0x4004);
   }
}
