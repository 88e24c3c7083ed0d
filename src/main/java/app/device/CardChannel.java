package app.device;

import app.eid.data.ResponseData;

/**
 * A channel to one card. transmit returns 0, or a status; a failure of the channel itself is
 * 0xE015xxxx. On 0 it fills response with the reply's data (never null) and statusWord with its
 * two status bytes.
 */
public interface CardChannel {
   long transmit(byte[] command, ResponseData response, ResponseData statusWord);

   /** Non-zero while a session with the card is open. */
   long getSessionHandle();

   long closeSession();
}
