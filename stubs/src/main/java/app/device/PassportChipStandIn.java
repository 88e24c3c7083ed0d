package app.device;

import app.eid.data.ResponseData;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.jmrtd.Util;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * STAND-IN for a device: a passport's chip with BAC. It answers SELECT of the passport
 * application, GET CHALLENGE and MUTUAL AUTHENTICATE with keys derived from its own MRZ (a wrong
 * BAC key gets 6300 and no data), then holds secure messaging (MAC checked, data encrypted, the
 * send sequence counter kept) for SELECT and READ BINARY of its DG1, which holds that MRZ.
 */
public final class PassportChipStandIn implements CardChannel {
   private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
   private static final int DG1 = 0x0101;

   private final byte[] dg1;
   private final SecretKey kEnc;
   private final SecretKey kMac;
   private final SecureRandom random = new SecureRandom();
   private boolean selected;
   private byte[] rndIcc;
   private SecretKey ksEnc;
   private SecretKey ksMac;
   private long ssc;
   private byte[] current;
   private long session;

   public PassportChipStandIn(MRZInfo mrz) {
      this.dg1 = new DG1File(mrz).getEncoded();
      try {
         byte[] seed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
         this.kEnc = Util.deriveKey(seed, Util.ENC_MODE);
         this.kMac = Util.deriveKey(seed, Util.MAC_MODE);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
      session = 1;
      byte[] reply;
      try {
         reply = (command[0] & 0x0C) == 0x0C ? secure(command) : plain(command);
      } catch (GeneralSecurityException e) {
         ksMac = null;
         reply = sw(0x6988);
      }
      response.data = Arrays.copyOf(reply, reply.length - 2);
      statusWord.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
      return 0L;
   }

   @Override
   public long getSessionHandle() {
      return session;
   }

   /** A reset: the application, the session keys and the selected file are gone. */
   @Override
   public long closeSession() {
      session = 0;
      selected = false;
      ksMac = null;
      current = null;
      return 0L;
   }

   private byte[] plain(byte[] apdu) throws GeneralSecurityException {
      byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
      switch (apdu[1] & 0xFF) {
         case 0xA4:
            selected = apdu[2] == 0x04 && Arrays.equals(data, AID);
            ksMac = null;
            return sw(selected ? 0x9000 : 0x6A82);
         case 0x84:
            if (!selected) {
               return sw(0x6985);
            }
            rndIcc = new byte[8];
            random.nextBytes(rndIcc);
            return reply(rndIcc, 0x9000);
         case 0x82:
            return mutualAuthenticate(data);
         default:
            return sw(selected ? 0x6982 : 0x6D00);
      }
   }

   private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
      byte[] challenge = rndIcc;
      rndIcc = null;
      if (challenge == null || data.length != 40
              || !MessageDigest.isEqual(mac(kMac, Arrays.copyOf(data, 32)), Arrays.copyOfRange(data, 32, 40))) {
         return sw(0x6300);
      }
      byte[] s = des(Cipher.DECRYPT_MODE, kEnc, Arrays.copyOf(data, 32));
      if (!Arrays.equals(challenge, Arrays.copyOfRange(s, 8, 16))) {
         return sw(0x6300);
      }
      byte[] kIcc = new byte[16];
      random.nextBytes(kIcc);
      byte[] r = concat(challenge, Arrays.copyOf(s, 8), kIcc);
      byte[] eIcc = des(Cipher.ENCRYPT_MODE, kEnc, r);
      byte[] seed = new byte[16];
      for (int i = 0; i < 16; i++) {
         seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
      }
      ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
      ksMac = Util.deriveKey(seed, Util.MAC_MODE);
      ssc = 0;
      for (byte b : concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))) {
         ssc = (ssc << 8) | (b & 0xFF);
      }
      return reply(concat(eIcc, mac(kMac, eIcc)), 0x9000);
   }

   /** A command under secure messaging: DO87 (encrypted data), DO97 (Le), DO8E (MAC). */
   private byte[] secure(byte[] apdu) throws GeneralSecurityException {
      if (ksMac == null) {
         return sw(0x6988);
      }
      byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
      byte[] do87 = new byte[0];
      byte[] cryptogram = new byte[0];
      byte[] do97 = new byte[0];
      byte[] do8e = null;
      for (int at = 0; at < body.length; ) {
         int tag = body[at] & 0xFF;
         int length = body[at + 1] & 0xFF;
         int start = at + 2;
         if (length == 0x81) {
            length = body[at + 2] & 0xFF;
            start++;
         }
         byte[] object = Arrays.copyOfRange(body, at, start + length);
         if (tag == 0x87) {
            do87 = object;
            cryptogram = Arrays.copyOfRange(body, start + 1, start + length);
         } else if (tag == 0x97) {
            do97 = object;
         } else if (tag == 0x8E) {
            do8e = Arrays.copyOfRange(body, start, start + length);
         }
         at = start + length;
      }
      ssc++;
      byte[] header = Util.pad(Arrays.copyOf(apdu, 4), 8);
      if (do8e == null || !MessageDigest.isEqual(mac(ksMac, concat(counter(), header, do87, do97)), do8e)) {
         ksMac = null;
         return sw(0x6988);
      }
      byte[] data = cryptogram.length == 0 ? cryptogram : Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, cryptogram));
      int le = do97.length == 3 ? do97[2] & 0xFF : 0;
      byte[] out = new byte[0];
      int status;
      if ((apdu[1] & 0xFF) == 0xA4) {
         boolean dg1 = data.length == 2 && ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) == DG1;
         current = dg1 ? this.dg1 : null;
         status = dg1 ? 0x9000 : 0x6A82;
      } else if ((apdu[1] & 0xFF) == 0xB0) {
         // ISO 7816-4 reads a P1 with bit 8 set as a short file identifier in bits 5 to 1, with P2
         // alone as the offset; here bit 8 is only masked off and P1 stays the offset's high byte,
         // so a read by short file identifier does not select that file and takes its offset from
         // P1 as well.
         int offset = (apdu[2] & 0x7F) << 8 | (apdu[3] & 0xFF);
         if (current == null || offset >= current.length) {
            status = current == null ? 0x6986 : 0x6B00;
         } else {
            out = Arrays.copyOfRange(current, offset, Math.min(current.length, offset + (le == 0 ? 256 : le)));
            status = 0x9000;
         }
      } else {
         status = 0x6D00;
      }
      ssc++;
      byte[] reply87 = new byte[0];
      if (out.length > 0) {
         cryptogram = concat(new byte[]{0x01}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(out, 8)));
         reply87 = concat(new byte[]{(byte) 0x87}, length(cryptogram.length), cryptogram);
      }
      byte[] do99 = {(byte) 0x99, 0x02, (byte) (status >> 8), (byte) status};
      byte[] mac = mac(ksMac, concat(counter(), reply87, do99));
      return reply(concat(reply87, do99, new byte[]{(byte) 0x8E, 0x08}, mac), status);
   }

   private byte[] counter() {
      byte[] out = new byte[8];
      for (int i = 0; i < 8; i++) {
         out[i] = (byte) (ssc >> (56 - 8 * i));
      }
      return out;
   }

   private static byte[] length(int length) {
      return length < 0x80 ? new byte[]{(byte) length} : new byte[]{(byte) 0x81, (byte) length};
   }

   private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
      Mac mac = Util.getMac("ISO9797Alg3Mac", key);
      return mac.doFinal(Util.pad(data, 8));
   }

   private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
      Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
      cipher.init(mode, key, new IvParameterSpec(new byte[8]));
      return cipher.doFinal(data);
   }

   private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] part : parts) {
         out.write(part, 0, part.length);
      }
      return out.toByteArray();
   }

   private static byte[] reply(byte[] data, int status) {
      return concat(data, new byte[]{(byte) (status >> 8), (byte) status});
   }

   private static byte[] sw(int status) {
      return reply(new byte[0], status);
   }
}
