package app.crypto;

/**
 * A fixed set of 8 slots, which caps the slot count loadKeySlots accepts.
 */
public final class KeyStore {
   public KeySlot[] slots;
   public KeyData keyData;
   public KeyHeader keyHeader;
   /**
    * One past the highest occupied slot found by the last load.
    */
   public long slotCount;

   public KeyStore() {
      this.slots = new KeySlot[8];
      this.keyData = new KeyData();
      this.keyHeader = new KeyHeader();

      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index] = new KeySlot();
      }
   }
}
