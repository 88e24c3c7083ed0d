package app.crypto.constants;

/** PKCS#1 v1.5 block types. */
public final class PaddingMode {
   public static final int BLOCK_TYPE_1 = 1;
   public static final int BLOCK_TYPE_2 = 2;

   private PaddingMode() {
   }
}
