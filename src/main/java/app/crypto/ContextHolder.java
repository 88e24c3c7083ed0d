/*
 * Holds one CardChannel reference, set by the constructor and publicly reassignable.
 */
package app.crypto;

import app.device.CardChannel;

public final class ContextHolder {
   public CardChannel context = null;

   public ContextHolder(CardChannel context) {
      this.context = context;
   }
}
