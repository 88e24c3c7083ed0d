package app.device;

import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implements;

/** STAND-IN (part of NfcFieldStandIn): IsoDep reaches the tag's card. */
@Implements(IsoDep.class)
public class ShadowIsoDepStandIn extends ShadowTagStandIn {
   public ShadowIsoDepStandIn() {
      super(TagTechnology.ISO_DEP);
   }
}
