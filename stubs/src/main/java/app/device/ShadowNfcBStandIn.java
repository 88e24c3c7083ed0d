package app.device;

import android.nfc.tech.NfcB;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/** STAND-IN (part of NfcFieldStandIn): NfcB's transceive reaches the tag's card. */
@Implements(NfcB.class)
public class ShadowNfcBStandIn extends ShadowBasicTagTechnology {
   private static final int TECHNOLOGY = android.nfc.tech.TagTechnology.NFC_B;

   @RealObject
   private NfcB nfcB;

   /** As on a device, the tag records which technology is connected. */
   @Override
   @Implementation
   protected void connect() throws IOException {
      super.connect();
      nfcB.getTag().setConnectedTechnology(TECHNOLOGY);
   }

   @Override
   @Implementation
   protected void close() {
      super.close();
      nfcB.getTag().setTechnologyDisconnected();
   }

   @Implementation
   protected byte[] transceive(byte[] data) throws IOException {
      if (!isConnected()) {
         throw new IllegalStateException("Call connect() first!");
      }
      return NfcFieldStandIn.transceive(nfcB.getTag(), data);
   }
}
