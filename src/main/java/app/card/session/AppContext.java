package app.card.session;

import app.card.KeySettings;
import app.card.ReaderMode;

/**
 * The key descriptor of the card last negotiated (Transport.setKeyDescriptor), which verifyPin
 * follows. Until then the PIN goes plain.
 */
public final class AppContext {
   public static ReaderMode reader = new ReaderMode();
   public static KeySettings settings = new KeySettings();

   private AppContext() {
   }
}
