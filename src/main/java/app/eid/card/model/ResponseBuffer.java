package app.eid.card.model;

/**
 * What signToBuffer reads from a key file: an RSA key's modulus (up to 2048 bits) and its 4-byte
 * exponent, or an SM2 key's 64 bytes.
 */
public final class ResponseBuffer {
   public byte[] primary = new byte[256];
   public byte[] secondary = new byte[4];
   public byte[] sm2 = new byte[64];
}
