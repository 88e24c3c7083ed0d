package app.device;

import app.eid.data.ResponseData;


/**
 * STAND-IN for a device: a Chinese second-generation ID card. Its fields are read only through the
 * vendor's licensed module, so all it answers here is the request for its card number
 * (00 36 00 00 08); it refuses every other command.
 */
public final class IdCardStandIn implements CardChannel {
   private final byte[] cardNumber;
   private long session;

   public IdCardStandIn(byte[] cardNumber) {
      this.cardNumber = cardNumber.clone();
   }

   @Override
   public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
      session = 1;
      boolean cardNumberRequest = command.length == 5 && command[0] == 0x00 && command[1] == 0x36 && command[4] == 0x08;
      response.data = cardNumberRequest ? cardNumber.clone() : new byte[0];
      statusWord.data = cardNumberRequest ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6D, 0x00};
      return 0L;
   }

   @Override
   public long getSessionHandle() {
      return session;
   }

   @Override
   public long closeSession() {
      session = 0;
      return 0L;
   }
}
