/*
 * PIN status handed to verifyPin: a lock flag and a retry count.
 */
package app.eid.data;

public final class PinState {
   public boolean locked;
   public int retriesLeft;
}
