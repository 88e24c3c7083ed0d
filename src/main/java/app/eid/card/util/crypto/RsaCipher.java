package app.eid.card.util.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode for key type "01": init takes the 16-byte key, encrypt whole 16-byte blocks.
 */
public final class RsaCipher {
   private final SM4Engine engine = new SM4Engine();

   public void init(byte[] key) {
      this.engine.init(true, new KeyParameter(key));
   }

   public byte[] encrypt(byte[] data) {
      byte[] out = new byte[data.length];
      for (int offset = 0; offset + 16 <= data.length; offset += 16) {
         this.engine.processBlock(data, offset, out, offset);
      }
      return out;
   }
}
