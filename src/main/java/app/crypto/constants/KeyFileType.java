package app.crypto.constants;

/** The card's file system type, byte 26 of its card information. */
public enum KeyFileType {
   TEID_FS_101((short) 0x01),
   TEID_FS_103((short) 0x03);

   public final short code;

   KeyFileType(short code) {
      this.code = code;
   }
}
