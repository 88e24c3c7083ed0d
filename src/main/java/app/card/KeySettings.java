package app.card;

/**
 * The card's PIN key type: "00" derives a two-key 3DES key and takes 8-byte challenges, "01"
 * derives an SM4 key and takes 16-byte ones.
 */
public final class KeySettings {
   public String keyType = "00";
}
