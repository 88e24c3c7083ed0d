/*
 * Tests SessionCrypto on an EidCardStandIn card: negotiation, key-slot lookup, padding and signing
 * through performCrypto, key-length rules and session reset. The negotiate helper builds a fresh
 * card, CardCommands and session for each case, and it asserts success. Several tests change the
 * card's files after negotiation to show when SessionCrypto reads them again. Signing needs a
 * VERIFY first, because the card refuses its key command until one has passed. The @After method
 * resets the session so the card's selection and PIN state do not carry over.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.card.KeyLengthOption;
import app.card.NegotiationResult;
import app.card.session.CardCommands;
import app.crypto.constants.AlgorithmId;
import app.crypto.constants.ApduContext;
import app.crypto.constants.KeyUsage;
import app.crypto.util.ByteUtil;
import app.device.CardChannel;
import app.device.EidCardStandIn;
import app.eid.card.model.ResponseBuffer;
import app.eid.data.PinState;
import app.eid.data.ResponseData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SessionCryptoTest {
   /**
    * The id of the only occupied slot in the card's slot file.
    */
   private static final byte[] KEY_NAME = ByteUtil.hexToBytes(EidCardStandIn.KEY_NAME);
   private EidCardStandIn card;
   private CardCommands commands;
   private SessionCrypto session;

   private NegotiationResult negotiate(String keyType, int fileSystemType) {
      card = new EidCardStandIn("1234", keyType, fileSystemType);
      commands = new CardCommands(card);
      session = new SessionCrypto(commands);
      NegotiationResult result = new NegotiationResult();
      assertEquals(0L, session.negotiate(result));
      return result;
   }

   private long sign(byte[] keyName, KeyUsage usage, byte[] input, ArrayList<Byte> output) {
      // Signing only: the second argument is always false here, and the digest becomes a list of
      // bytes.
      return session.performCrypto(keyName, false, usage, ByteUtil.toList(input), output);
   }

   @After
   public void resetSession() {
      if (session != null) {
         session.resetSession();
      }
   }

   @Test
   public void negotiateSupportsAnEidCardThroughTheKeyFileSetOfItsType() {
      // Types 1 and 3 make the card hold its key files at 0x4001 to 0x4004 or at 0x5001 to 0x5004,
      // and both must negotiate, verify and sign.
      for (int type : new int[]{1, 3}) {
         assertTrue(negotiate("00", type).supported);
         assertEquals(0L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState()));
         assertEquals(0L, sign(KEY_NAME, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
         session.resetSession();
      }
      card = new EidCardStandIn("1234", null, 7);
      session = new SessionCrypto(new CardCommands(card));
      // For type 7 the card still builds the 0x4001 set, yet negotiate returns an error, so only
      // the type in the info file decides.
      assertEquals(3759210533L, session.negotiate(new NegotiationResult()));
   }

   @Test
   public void cardWithoutTheApplicationIsCachedAsUnsupported() {
      card = new EidCardStandIn("1234", null, 1);
      // Without the application, SELECT by AID answers 6A82.
      card.application = false;
      session = new SessionCrypto(new CardCommands(card));
      NegotiationResult result = new NegotiationResult();
      // Such a card is not a failure: negotiate returns 0 with supported false.
      assertEquals(0L, session.negotiate(result));
      assertFalse(result.supported);
      card.lastCommand = null;
      result.supported = true;
      // Clearing lastCommand and forcing supported to true show that the second negotiate sends no
      // command and restores false from what the session kept.
      assertEquals(0L, session.negotiate(result));
      assertFalse(result.supported);
      assertNull(card.lastCommand);
   }

   @Test
   public void channelFailureGoesBackToTheCaller() {
      // Every transmit fails with the same code before any card reply exists.
      CardChannel broken = new CardChannel() {
         public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
            return 0xE0150001L;
         }

         public long getSessionHandle() {
            return 0;
         }

         public long closeSession() {
            return 0;
         }
      };
      SessionCrypto failing = new SessionCrypto(new CardCommands(broken));
      assertEquals(0xE0150001L, failing.negotiate(new NegotiationResult()));
      // The second call fails the same way, so a failed channel is not remembered as an
      // unsupported card is.
      assertEquals(0xE0150001L, failing.negotiate(new NegotiationResult()));
   }

   @Test
   public void shortInputIsPaddedAndSignedWithTheCardKey() {
      negotiate(null, 1);
      assertEquals(0L, commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState()));
      byte[] digest = new byte[32];
      Arrays.fill(digest, (byte) 0x33);
      ArrayList<Byte> output = new ArrayList<Byte>();
      // Only 32 bytes go in, so performCrypto must pad them up to the 128-byte block the card's
      // key command takes.
      assertEquals(0L, sign(KEY_NAME, KeyUsage.TEID_SIGN, digest, output));

      ResponseBuffer key = new ResponseBuffer();
      assertEquals(0L, commands.signToBuffer(AlgorithmId.TEID_ALG_RSA1024, EidCardStandIn.KEY_FILE, key));
      // toByteArray drops the leading zero byte of the 128-byte block, which leaves 127 bytes.
      byte[] recovered = new BigInteger(1, ByteUtil.toArray(output))
              .modPow(new BigInteger(1, key.secondary), new BigInteger(1, Arrays.copyOf(key.primary, 128))).toByteArray();
      // Expected block: 01, then 93 bytes of FF (indices 1 to 93), one zero byte at index 94, then
      // the digest at 95 to 126, which is 1 + 93 + 1 + 32 = 127.
      byte[] expected = new byte[127];
      expected[0] = 1;
      Arrays.fill(expected, 1, 127 - 33, (byte) 0xFF);
      System.arraycopy(digest, 0, expected, 127 - 32, 32);
      assertArrayEquals(expected, recovered);
   }

   @Test
   public void slotRulesRefuseSm2KeyExchangeAndUnknownKeys() {
      negotiate(null, 1);
      commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState());
      // No slot carries the three-byte name 01 02 03.
      assertEquals(3759210515L, sign(new byte[]{1, 2, 3}, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
      // A 41-byte name gives a different code from a short unknown one.
      assertEquals(3759210502L, sign(new byte[41], KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
      // The reset makes the next request read the changed slot file again, as the last test shows.
      session.resetSession();
      // Byte 40 of the only slot changes from 1 to 4, and with that value a key-exchange request
      // is refused.
      card.files.get(0x4004)[40] = 4;
      assertEquals(3759210534L, sign(KEY_NAME, KeyUsage.TEID_KEY_EXCHANGE, new byte[20], new ArrayList<Byte>()));
   }

   @Test
   public void keyInASlotAfterAnEmptyOneIsFound() {
      negotiate(null, 1);
      byte[] slots = card.files.get(0x4004);
      // Moves the 60-byte slot to the second position and leaves the first slot as all zeros.
      System.arraycopy(slots, 0, slots, 60, 60);
      Arrays.fill(slots, 0, 60, (byte) 0);
      // The two-byte file 0x4003 becomes 00 02 instead of the card's 00 01, alongside the second
      // slot.
      card.files.put(0x4003, new byte[]{0x00, 0x02});
      commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState());
      // Signing still succeeds, so the lookup goes past the empty first slot.
      assertEquals(0L, sign(KEY_NAME, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
   }

   @Test
   public void lockedKeyLengthFollowsTheDescriptor() {
      negotiate("01", 1);
      ArrayList<Byte> random = new ArrayList<Byte>();
      // The card's key type 01 allows only 16: asking for 8 fails, and 16 yields 16 random bytes.
      assertEquals(3759210578L, session.setKeyLength(KeyLengthOption.TEID_LENGTH_8, random));
      assertEquals(0L, session.setKeyLength(KeyLengthOption.TEID_LENGTH_16, random));
      assertEquals(16, random.size());
   }

   @Test
   public void resetSessionClosesTheChannelAndRereadsTheKeyFiles() {
      negotiate(null, 1);
      commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState());
      assertEquals(0L, sign(KEY_NAME, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
      // The card opens a nonzero session handle on its first transmit.
      assertNotEquals(0L, card.getSessionHandle());
      card.files.get(0x4004)[0] ^= 0x01;
      // A bit flip in the stored key name changes nothing yet, because the session kept the slots
      // it read at first use.
      assertEquals(0L, sign(KEY_NAME, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));

      // resetSession closes the card's session, which sets the handle to 0 and drops the verified
      // PIN.
      assertEquals(0L, session.resetSession());
      assertEquals(0L, card.getSessionHandle());
      // A new VERIFY is needed because closing the session cleared the card's verified state.
      commands.verifyPin(ApduContext.TEID_ROLE_USER, "1234", new PinState());
      assertEquals(3759210515L, sign(KEY_NAME, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
      byte[] renamed = KEY_NAME.clone();
      renamed[0] ^= 0x01;
      // Only the flipped name now finds the key, so the slot file was read again after the reset.
      assertEquals(0L, sign(renamed, KeyUsage.TEID_SIGN, new byte[20], new ArrayList<Byte>()));
   }
}
