package app.device;

import app.eid.data.ResponseData;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for a device: an eID card in a reader, for tests and for running the app here. It
 * answers the commands that CardCommands sends as a card would: SELECT of the eID application and
 * of its files, READ BINARY, GET CHALLENGE, VERIFY (plain, or the challenge encrypted under the
 * PIN-derived key of key type 00 or 01, with a retry counter) and the 80 48 key command with its
 * own RSA-1024 private key, whose public half lies in the key file. It holds no SM2 key.
 */
public final class EidCardStandIn implements CardChannel {
   public static final String AID = "A000000003454944";
   public static final int INFO_FILE = 0x4000;
   /** The key's file, holding its public half; also its reference in the 80 48 command. */
   public static final int KEY_FILE = 0x0201;
   /** The occupied slot's key id. */
   public static final String KEY_NAME = "E1D0C0DE01";

   /** The card's files by id; a test may change them. */
   public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
   /** Without it, the eID application is not on the card. */
   public boolean application = true;
   /** The last command the card received. */
   public byte[] lastCommand;

   private final String pin;
   private final String keyType;
   private final RSAPrivateCrtKey key;
   private final SecureRandom random = new SecureRandom();
   private long session;
   private boolean appSelected;
   private byte[] current;
   private byte[] challenge;
   private boolean verified;
   private int retries = 3;

   /**
    * keyType null: the PIN is verified plain; "00" or "01": encrypted. fileSystemType 1 or 3 names
    * the key file set the card holds (ids 0x4001 to 0x4004, or 0x5001 to 0x5004).
    */
   public EidCardStandIn(String pin, String keyType, int fileSystemType) {
      this.pin = pin;
      this.keyType = keyType;
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(1024);
         this.key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      byte[] info = new byte[64];
      info[1] = 0x01;
      info[26] = (byte) fileSystemType;
      info[27] = (byte) (keyType == null ? 0 : 1);
      info[28] = (byte) (keyType == null ? 0 : Integer.parseInt(keyType, 16));
      this.files.put(INFO_FILE, info);
      int base = fileSystemType == 3 ? 0x5000 : 0x4000;
      this.files.put(base + 1, new byte[]{2});
      this.files.put(base + 2, new byte[24]);
      this.files.put(base + 3, new byte[]{0x00, 0x01});
      byte[] slots = new byte[120];
      byte[] name = hex(KEY_NAME);
      System.arraycopy(name, 0, slots, 0, name.length);
      slots[40] = 1;
      slots[41] = 1;
      for (int field : new int[]{42, 44, 50}) {
         slots[field] = (byte) (KEY_FILE >> 8);
         slots[field + 1] = (byte) KEY_FILE;
      }
      this.files.put(base + 4, slots);
      byte[] keyFile = new byte[2 + 128 + 4];
      keyFile[0] = (byte) 0x81;
      keyFile[1] = (byte) 0x84;
      System.arraycopy(unsigned(this.key.getModulus(), 128), 0, keyFile, 2, 128);
      System.arraycopy(unsigned(this.key.getPublicExponent(), 4), 0, keyFile, 130, 4);
      this.files.put(KEY_FILE, keyFile);
   }

   @Override
   public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
      if (this.session == 0) {
         this.session = 1 + this.random.nextInt(Integer.MAX_VALUE);
      }
      this.lastCommand = command.clone();
      byte[] reply = this.process(command);
      response.data = Arrays.copyOf(reply, reply.length - 2);
      statusWord.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
      return 0L;
   }

   @Override
   public long getSessionHandle() {
      return this.session;
   }

   /** Ends the session as a card reset does: nothing stays selected or verified. */
   @Override
   public long closeSession() {
      this.session = 0;
      this.appSelected = false;
      this.current = null;
      this.challenge = null;
      this.verified = false;
      return 0L;
   }

   private byte[] process(byte[] apdu) {
      int ins = apdu[1] & 0xFF;
      int p1 = apdu[2] & 0xFF;
      int p2 = apdu[3] & 0xFF;
      byte[] data = new byte[0];
      int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
      if (apdu.length > 5) {
         boolean extended = apdu[4] == 0 && apdu.length >= 7;
         int lc = extended ? ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
         int start = extended ? 7 : 5;
         data = Arrays.copyOfRange(apdu, start, start + lc);
      }
      switch (ins) {
         case 0xA4:
            return this.select(p1, data);
         case 0xB0:
            return this.readBinary((p1 << 8) | p2, le == 0 ? 256 : le);
         case 0x84:
            this.challenge = new byte[le];
            this.random.nextBytes(this.challenge);
            return reply(this.challenge, 0x9000);
         case 0x20:
            return this.verify(p1, data);
         case 0x48:
            return this.privateKey(p2, data);
         case 0x4E:
            return status(this.verified ? 0x6A88 : 0x6982);
         default:
            return status(0x6D00);
      }
   }

   private byte[] select(int p1, byte[] data) {
      if (p1 == 0x04) {
         if (!this.application || !Arrays.equals(data, hex(AID))) {
            return status(0x6A82);
         }
         this.appSelected = true;
         this.current = null;
         return status(0x9000);
      }
      byte[] file = data.length == 2 ? this.files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
      if (!this.appSelected || file == null) {
         return status(0x6A82);
      }
      this.current = file;
      return status(0x9000);
   }

   private byte[] readBinary(int offset, int le) {
      if (this.current == null) {
         return status(0x6986);
      }
      if (offset >= this.current.length) {
         return status(0x6B00);
      }
      int count = Math.min(le, this.current.length - offset);
      return reply(Arrays.copyOfRange(this.current, offset, offset + count), count < le ? 0x6282 : 0x9000);
   }

   private byte[] verify(int p1, byte[] data) {
      if (this.retries == 0) {
         return status(0x6983);
      }
      String padded = this.pin.length() % 2 == 1 ? this.pin + "F" : this.pin;
      byte[] expected;
      if (p1 == 0x01) {
         if (this.keyType == null) {
            return status(0x6A86);
         }
         if (this.challenge == null) {
            return status(0x6985);
         }
         expected = this.encrypt(hex(padded), this.challenge);
         this.challenge = null;
      } else {
         expected = hex(padded);
      }
      if (MessageDigest.isEqual(expected, data)) {
         this.verified = true;
         this.retries = 3;
         return status(0x9000);
      }
      this.verified = false;
      this.retries--;
      return status(this.retries == 0 ? 0x6983 : 0x63C0 | this.retries);
   }

   /** The challenge under the PIN's key: 3DES (K1 K2 K1 from SHA-256) for 00, SM4 (from SM3) for 01. */
   private byte[] encrypt(byte[] pinBytes, byte[] block) {
      try {
         if ("00".equals(this.keyType)) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pinBytes);
            byte[] des = new byte[24];
            System.arraycopy(digest, 0, des, 0, 16);
            System.arraycopy(digest, 0, des, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des, "DESede"));
            return cipher.doFinal(block);
         }
         SM3Digest sm3 = new SM3Digest();
         sm3.update(pinBytes, 0, pinBytes.length);
         byte[] digest = new byte[32];
         sm3.doFinal(digest, 0);
         SM4Engine sm4 = new SM4Engine();
         sm4.init(true, new KeyParameter(Arrays.copyOf(digest, 16)));
         byte[] out = new byte[block.length];
         for (int offset = 0; offset + 16 <= block.length; offset += 16) {
            sm4.processBlock(block, offset, out, offset);
         }
         return out;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** 80 48: C2 02 reference, C1 81 length, then the block that the private key transforms. */
   private byte[] privateKey(int p2, byte[] data) {
      if (!this.verified) {
         return status(0x6982);
      }
      if (data.length < 7 || (data[0] & 0xFF) != 0xC2 || (((data[2] & 0xFF) << 8) | (data[3] & 0xFF)) != KEY_FILE) {
         return status(0x6A88);
      }
      byte[] block = Arrays.copyOfRange(data, 7, data.length);
      if (p2 != 0 || block.length != 128) {
         return status(0x6A80);
      }
      BigInteger result = new BigInteger(1, block).modPow(this.key.getPrivateExponent(), this.key.getModulus());
      return reply(unsigned(result, 128), 0x9000);
   }

   private static byte[] unsigned(BigInteger value, int length) {
      byte[] bytes = value.toByteArray();
      byte[] out = new byte[length];
      int copy = Math.min(bytes.length, length);
      System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
      return out;
   }

   private static byte[] hex(String text) {
      return Hex.decode(text);
   }

   private static byte[] reply(byte[] data, int sw) {
      byte[] out = Arrays.copyOf(data, data.length + 2);
      out[data.length] = (byte) (sw >> 8);
      out[data.length + 1] = (byte) sw;
      return out;
   }

   private static byte[] status(int sw) {
      return reply(new byte[0], sw);
   }
}
