package app.crypto.util.cipher;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The 3DES state that verifyPin sets up for key type "00".
 */
public final class DesCipher {
   public static byte[] keyBytes;
   public static DESedeKeySpec keySpec;
   public static SecretKeyFactory keyFactory;
   public static Cipher cipher;
   public static SecretKey key;
}
