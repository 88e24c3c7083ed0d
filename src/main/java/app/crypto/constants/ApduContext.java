/*
 * The role a command acts for; verifyPin takes the user role.
 */
package app.crypto.constants;

public enum ApduContext {
   TEID_ROLE_USER
}
