/*
 * Signing key algorithms: three RSA modulus sizes and SM2.
 */
package app.crypto.constants;

public enum AlgorithmId {
   TEID_ALG_RSA1024,
   TEID_ALG_RSA1280,
   TEID_ALG_RSA2048,
   TEID_ALG_SM2
}
