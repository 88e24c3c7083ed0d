/*
 * Drives CardCommands against an EidCardStandIn card after SessionCrypto has negotiated with it.
 * Each test builds its card through open, or directly, and then checks the exact command bytes the
 * card last received, held in lastCommand, or the code CardCommands returns. The cases cover plain
 * and encrypted PIN checks, retry counting and lockout, the PIN length check, chunked file reads
 * and signing with the card's RSA key. The @After method ends the card session so no selection or
 * verified PIN carries into the next test.
 */
package app.card.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.card.CardInfo;
import app.card.DeviceKeyDescriptor;
import app.card.NegotiationResult;
import app.crypto.SessionCrypto;
import app.crypto.constants.AlgorithmId;
import app.crypto.constants.ApduContext;
import app.crypto.util.ByteUtil;
import app.device.EidCardStandIn;
import app.eid.card.model.ResponseBuffer;
import app.eid.data.PinState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class CardCommandsTest {
   private EidCardStandIn card;
   private CardCommands commands;
   private SessionCrypto session;

   /** A card negotiated as the program does it, so that its key descriptor is in force. */
   private void open(String pin, String keyType) {
      // File system type 1 gives the card the 0x4001 to 0x4004 key files, and a null keyType
      // leaves info byte 27 at zero.
      card = new EidCardStandIn(pin, keyType, 1);
      commands = new CardCommands(card);
      session = new SessionCrypto(commands);
      assertEquals(0L, session.negotiate(new NegotiationResult()));
   }

   @After
   public void resetSession() {
      if (session != null) {
         session.resetSession();
      }
   }

   @Test
   public void verifiesPlainAndEncryptedPins() {
      for (String keyType : new String[]{null, "00", "01"}) {
         open("12345", keyType);
         PinState state = new PinState();
         assertEquals(keyType, 0L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "12345", state));
         // Byte 2 is P1, which EidCardStandIn reads as 01 for a VERIFY with an encrypted challenge
         // and anything else for a plain PIN.
         assertEquals(keyType == null ? 0 : 1, card.lastCommand[2]);
         // Five header bytes plus the data: "12345" padded with F is the 3 bytes 12 34 5F, while
         // the encrypted challenge is one 8-byte DES block for key type 00 and 16 bytes for 01.
         assertEquals(keyType == null ? 5 + 3 : 5 + 8 * (keyType.equals("00") ? 1 : 2), card.lastCommand.length);
      }
   }

   @Test
   public void wrongPinReportsRetriesLeftThenLocks() {
      open("1234", "00");
      PinState state = new PinState();
      // With three retries, the first wrong PIN leaves two, so the card answers 63C2 and PinState
      // records 2 retries and not locked.
      assertEquals(0xE01063C2L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "4321", state));
      assertEquals(2, state.retriesLeft);
      assertFalse(state.locked);
      commands.verifyPin(ApduContext.TEID_ROLE_USER, "4321", state);
      // The second wrong PIN leaves one retry and the third reaches zero, so the card answers 6983
      // and PinState turns locked.
      assertEquals(0xE0106983L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "4321", state));
      assertTrue(state.locked);
      // Once the count is zero the card refuses every VERIFY, so even the correct PIN gets the
      // locked code.
      assertEquals(0xE0106983L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", state));
   }

   @Test
   public void pinOutsideLimitsIsRefusedBeforeTheCardIsAsked() {
      open("1234", null);
      // transmit stores a fresh clone of every command, so if the same array is still there at the
      // end, neither PIN reached the card.
      byte[] before = card.lastCommand;
      // A three-digit PIN and a thirteen-digit PIN both give this code, while the four-digit PIN
      // of open is accepted in other tests.
      assertEquals(3759144966L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "123", new PinState()));
      assertEquals(3759144966L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234567890123", new PinState()));
      assertSame(before, card.lastCommand);
   }

   @Test
   public void encryptedPinRefusedWithIncorrectParametersFallsBackToThePlainPin() {
      open("12345", null);
      DeviceKeyDescriptor encrypted = new DeviceKeyDescriptor();
      encrypted.reader.smartCard = true;
      // The card was built without a key type, so it answers an encrypted VERIFY (P1 01) with
      // 6A86.
      commands.setKeyDescriptor(encrypted);
      assertEquals(0L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "12345", new PinState()));
      // The last command is the plain VERIFY that passed: CLA 00, INS 20, P1 00, P2 81, Lc 3, then
      // 12 34 5F.
      assertArrayEquals(new byte[]{0, 0x20, 0, (byte) 0x81, 3, 0x12, 0x34, 0x5F}, card.lastCommand);
   }

   @Test
   public void readsCardInfoAndFilesInChunksAndToTheirEnd() {
      open("1234", null);
      CardInfo info = new CardInfo();
      assertEquals(0L, commands.readCardInfo(info));
      // Matches byte 26 of the card's info file, which the card's constructor set from its
      // fileSystemType argument.
      assertEquals(1, info.fileSystemType);
      assertEquals(1, info.id1);

      // A seeded Random makes the 600 bytes the same on every run, and the array replaces the slot
      // file at 0x4004.
      byte[] big = new byte[600];
      new java.util.Random(7).nextBytes(big);
      card.files.put(0x4004, big);
      ArrayList<Byte> part = new ArrayList<Byte>();
      // The card returns at most 256 bytes per READ BINARY, so reading offset 10 for 500 bytes
      // (bytes 10 to 509) takes several commands.
      assertEquals(0L, commands.readFileBytes(0x4004, 10, 500, part));
      assertArrayEquals(Arrays.copyOfRange(big, 10, 510), ByteUtil.toArray(part));
      ArrayList<Byte> all = new ArrayList<Byte>();
      // A length of zero reads from the offset to the end of the file, which here is all 600
      // bytes.
      assertEquals(0L, commands.readFileBytes(0x4004, 0, 0, all));
      assertArrayEquals(big, ByteUtil.toArray(all));
      // The range 550 to 650 runs past the 600-byte file, so the card returns the short tail with
      // status 6282.
      assertEquals(0xE0106282L, commands.readFileBytes(0x4004, 550, 100, new ArrayList<Byte>()));
      // No file 0x0999 exists, so SELECT answers 6A82.
      assertEquals(0xE0106A82L, commands.readFileBytes(0x0999, 0, 1, new ArrayList<Byte>()));
   }

   @Test
   public void signsWithTheCardKeyWhosePublicHalfSignToBufferReads() {
      open("1234", null);
      byte[] block = new byte[128];
      // Byte 0 stays zero, so the block's value stays below a 1024-bit modulus.
      Arrays.fill(block, 1, 128, (byte) 0x5A);
      ArrayList<Byte> signature = new ArrayList<Byte>();
      // The card answers 6982 to the 80 48 command until a VERIFY has passed.
      assertEquals(0xE0106982L, commands.signWithKey(AlgorithmId.TEID_ALG_RSA1024, EidCardStandIn.KEY_FILE, ByteUtil.toList(block), signature));
      assertEquals(0L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState()));
      assertEquals(0L, commands.signWithKey(AlgorithmId.TEID_ALG_RSA1024, EidCardStandIn.KEY_FILE, ByteUtil.toList(block), signature));

      ResponseBuffer key = new ResponseBuffer();
      assertEquals(0L, commands.signToBuffer(AlgorithmId.TEID_ALG_RSA1024, EidCardStandIn.KEY_FILE, key));
      // The key file holds 81 84, then the 128-byte modulus, then a 4-byte exponent, and the test
      // reads these back as primary and secondary.
      BigInteger modulus = new BigInteger(1, Arrays.copyOf(key.primary, 128));
      BigInteger exponent = new BigInteger(1, key.secondary);
      // Raising the signature to the public exponent modulo the modulus gives back the block, so
      // the card applied its private key to the raw 128 bytes.
      assertEquals(new BigInteger(1, block), new BigInteger(1, ByteUtil.toArray(signature)).modPow(exponent, modulus));

      // A block one byte short of 128 and a key reference of 0 each give a distinct error code.
      assertEquals(3759144966L, commands.signWithKey(AlgorithmId.TEID_ALG_RSA1024, EidCardStandIn.KEY_FILE, ByteUtil.toList(new byte[127]), signature));
      assertEquals(3759144965L, commands.signWithKey(AlgorithmId.TEID_ALG_RSA1024, 0, ByteUtil.toList(block), signature));
   }

   @Test
   public void rsa2048BlockTakesAnExtendedLength() {
      open("1234", null);
      commands.signWithKey(AlgorithmId.TEID_ALG_RSA2048, EidCardStandIn.KEY_FILE, ByteUtil.toList(new byte[256]), new ArrayList<Byte>());
      byte[] sent = card.lastCommand;
      // 80 48 40 02, then extended Lc as 00 followed by 01 08, which is 264: 8 bytes of tags plus
      // the 256-byte block.
      assertArrayEquals(new byte[]{(byte) 0x80, 0x48, 0x40, 0x02, 0, 0x01, 0x08}, Arrays.copyOf(sent, 7));
      // C2 02 carries the key reference 0201, and C1 82 01 00 gives the block length 256 in two
      // bytes.
      assertArrayEquals(new byte[]{(byte) 0xC2, 2, 0x02, 0x01, (byte) 0xC1, (byte) 0x82, 0x01, 0x00}, Arrays.copyOfRange(sent, 7, 15));
      // 7 bytes of header and Lc, 264 bytes of data and 2 bytes of extended Le.
      assertEquals(7 + 264 + 2, sent.length);
   }
}
