package app.card;

/**
 * The card's PIN key descriptor, read from the card by Transport.readKeyDescriptor.
 */
public final class DeviceKeyDescriptor {
   public ReaderMode reader = new ReaderMode();
   public KeySettings settings = new KeySettings();
}
