/*
 * Holds one slot record decoded from the card's slot file: a 40-byte id, two algorithm ids and six
 * two-byte values; clear() resets all of them.
 */
package app.crypto;

import app.crypto.constants.AlgorithmId;

import java.util.Arrays;

public final class KeySlot {
   /**
    * Always 40 bytes; findKeySlot compares ids over this full length.
    */
   public byte[] keyId = new byte[40];
   public AlgorithmId keyAlg;
   public AlgorithmId signAlg;
   public short fileId;
   public short keyExchangeRef;
   public short reserved1;
   public short reserved2;
   public short signRef;
   public short reserved3;

   KeySlot() {
      // Construction leaves the slot empty: zero bytes and null algorithms.
      this.clear();
   }

   public final void clear() {
      Arrays.fill(this.keyId, (byte)0);
      this.keyAlg = null;
      this.signAlg = null;
      this.fileId = 0;
      this.keyExchangeRef = 0;
      this.reserved1 = 0;
      this.reserved2 = 0;
      this.signRef = 0;
      this.reserved3 = 0;
   }
}
