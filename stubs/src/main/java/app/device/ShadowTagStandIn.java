package app.device;

import android.nfc.tech.TagTechnology;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * STAND-IN (part of NfcFieldStandIn): a tag technology whose transceive reaches the tag's card,
 * and whose tag records, as on a device, which technology is connected.
 */
public abstract class ShadowTagStandIn extends ShadowBasicTagTechnology {
   private final int technology;

   @RealObject
   private TagTechnology tagTechnology;

   protected ShadowTagStandIn(int technology) {
      this.technology = technology;
   }

   @Override
   @Implementation
   protected void connect() throws IOException {
      super.connect();
      tagTechnology.getTag().setConnectedTechnology(technology);
   }

   @Override
   @Implementation
   protected void close() {
      super.close();
      tagTechnology.getTag().setTechnologyDisconnected();
   }

   @Implementation
   protected byte[] transceive(byte[] data) throws IOException {
      if (!isConnected()) {
         throw new IllegalStateException("Call connect() first!");
      }
      return NfcFieldStandIn.transceive(tagTechnology.getTag(), data);
   }
}
