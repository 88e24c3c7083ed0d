package app.device;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/** STAND-IN (part of NfcFieldStandIn): IsoDep's transceive reaches the tag's card. */
@Implements(IsoDep.class)
public class ShadowIsoDepStandIn extends ShadowBasicTagTechnology {
   private static final int TECHNOLOGY = android.nfc.tech.TagTechnology.ISO_DEP;

   @RealObject
   private IsoDep isoDep;

   /** As on a device, the tag records which technology is connected. */
   @Override
   @Implementation
   protected void connect() throws IOException {
      super.connect();
      isoDep.getTag().setConnectedTechnology(TECHNOLOGY);
   }

   @Override
   @Implementation
   protected void close() {
      super.close();
      isoDep.getTag().setTechnologyDisconnected();
   }

   @Implementation
   protected byte[] transceive(byte[] data) throws IOException {
      if (!isConnected()) {
         throw new IllegalStateException("Call connect() first!");
      }
      return NfcFieldStandIn.transceive(isoDep.getTag(), data);
   }
}
