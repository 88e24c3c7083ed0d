/*
 * Empty type; each KeyStore creates one instance of it in its constructor.
 */
package app.crypto;

public final class KeyData {
   KeyData() {
   }
}
