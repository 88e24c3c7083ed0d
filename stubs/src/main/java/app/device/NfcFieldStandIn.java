package app.device;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import app.eid.data.ResponseData;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * STAND-IN for a device: the phone's NFC controller with one card in its field, for running under
 * Robolectric. tag() makes the Tag that Android would discover for the card, whose tag service
 * passes each command to the card stand-in; the shadows ShadowNfcBStandIn and ShadowIsoDepStandIn
 * send NfcB's and IsoDep's transceive to that service.
 */
public final class NfcFieldStandIn {
   public static final int[] NFC_B = {TagTechnology.NFC_B};
   public static final int[] ISO_DEP_B = {TagTechnology.NFC_B, TagTechnology.ISO_DEP};
   public static final int[] ISO_DEP_A = {TagTechnology.NFC_A, TagTechnology.ISO_DEP};

   private NfcFieldStandIn() {
   }

   /** The tag of card, offering the technologies given (TagTechnology ids). */
   public static Tag tag(CardChannel card, int[] technologies) {
      INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
              (proxy, method, args) -> {
                 switch (method.getName()) {
                    case "transceive":
                       return exchange(card, (byte[]) args[1]);
                    case "isTagUpToDate":
                    case "isPresent":
                       return true;
                    case "getMaxTransceiveLength":
                       return 261;
                    case "getTechList":
                       return technologies.clone();
                    default:
                       Class<?> type = method.getReturnType();
                       return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                 }
              });
      Bundle[] extras = new Bundle[technologies.length];
      for (int i = 0; i < extras.length; i++) {
         extras[i] = new Bundle();
      }
      return new Tag(new byte[]{1, 2, 3, 4}, technologies, extras, 1, 1L, service);
   }

   /** The intent Android delivers when the tag is discovered. */
   public static Intent discovered(Tag tag) {
      return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
   }

   private static TransceiveResult exchange(CardChannel card, byte[] command) {
      ResponseData data = new ResponseData();
      ResponseData statusWord = new ResponseData();
      if (card.transmit(command, data, statusWord) != 0L) {
         return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
      }
      byte[] reply = Arrays.copyOf(data.data, data.data.length + 2);
      System.arraycopy(statusWord.data, 0, reply, data.data.length, 2);
      return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
   }

   /** What the tag's service answers, as the technologies' transceive returns it. */
   static byte[] transceive(Tag tag, byte[] command) throws IOException {
      try {
         return tag.getTagService().transceive(tag.getServiceHandle(), command, true).getResponseOrThrow();
      } catch (android.os.RemoteException e) {
         throw new IOException(e);
      }
   }
}
