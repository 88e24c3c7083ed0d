package app.eid.card.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the PIN; its first 16 bytes are the two-key 3DES key of key type "00".
 */
public final class Digest {
   private final MessageDigest digest;

   public Digest() {
      try {
         this.digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   public void reset() {
      this.digest.reset();
   }

   public void update(byte[] data) {
      this.digest.update(data);
   }

   public byte[] digest() {
      return this.digest.digest();
   }
}
