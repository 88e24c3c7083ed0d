package app.card;

/**
 * The card information file 0x4000, as readCardInfo reads it.
 */
public final class CardInfo {
   public short flags;
   public short limitA;
   public short limitB;
   public short limitC;
   public short mode;
   public int id1;
   public int id2;
   public int id3;
   public short expiry;
   /** Byte 26; negotiate picks the key file set by it (KeyFileType). */
   public short fileSystemType;
   public byte[] idExt = new byte[2];
   public byte[] serial = new byte[8];
}
