package app.device;

import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implements;

/** STAND-IN (part of NfcFieldStandIn): NfcB reaches the tag's card. */
@Implements(NfcB.class)
public class ShadowNfcBStandIn extends ShadowTagStandIn {
   public ShadowNfcBStandIn() {
      super(TagTechnology.NFC_B);
   }
}
