/*
 * Negotiate's verdict; readers go on only on a 0 return with supported true.
 */
package app.card;

public final class NegotiationResult {
   public boolean supported;
}
