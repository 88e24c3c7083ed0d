package app.eid.card.util.crypto;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 of the PIN for key type "01": encrypt fills 32 bytes with the digest of the key set.
 */
public final class BlockCipher {
   private final SM3Digest digest = new SM3Digest();

   public void init() {
      this.digest.reset();
   }

   public void setKey(byte[] key) {
      this.digest.update(key, 0, key.length);
   }

   public void encrypt(byte[] out) {
      this.digest.doFinal(out, 0);
   }
}
