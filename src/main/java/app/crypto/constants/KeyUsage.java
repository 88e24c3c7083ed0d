/*
 * A key's use, key exchange or signing, chosen through AppType.
 */
package app.crypto.constants;

public enum KeyUsage {
   TEID_KEY_EXCHANGE,
   TEID_SIGN
}
