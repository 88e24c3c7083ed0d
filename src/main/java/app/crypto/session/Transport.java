package app.crypto.session;

import app.card.CardInfo;
import app.card.DeviceKeyDescriptor;
import app.crypto.constants.AlgorithmId;
import app.crypto.constants.ApduContext;
import app.crypto.util.ByteUtil;
import app.device.CardChannel;
import app.eid.card.model.ResponseBuffer;
import app.card.session.AppContext;
import app.card.session.Limits;
import app.eid.data.PinState;
import app.eid.data.ResponseData;

import java.util.ArrayList;

/**
 * The eID card's commands over one channel. Each returns 0 or a status.
 */
public abstract class Transport {
   /** The card information file, and where the key descriptor lies in it. */
   protected static final int CARD_INFO_FILE = 0x4000;
   private static final int DESCRIPTOR_OFFSET = 27;

   protected CardChannel channel;
   protected long maxReadLength;
   protected long maxWriteLength;
   protected int keyIndex;
   protected long bufferSize;
   protected int chunkSize;

   protected Transport(CardChannel channel) {
      this.channel = channel;
   }

   public CardChannel getChannel() {
      return this.channel;
   }

   public abstract long verifyPin(ApduContext apduContext, String pin, PinState pinState);

   public abstract long selectApplet();

   public abstract long readFileBytes(int fileIndex, int offset, int length, ArrayList<Byte> dataOutput);

   public abstract long readCardInfo(CardInfo cardInfo);

   public abstract long selectFile(int fileIndex);

   public abstract long ensureAppletSelected();

   public abstract long selectApplicationAid(boolean useLibrary);

   public abstract long getChallenge(int length, ArrayList<Byte> dataOutput);

   public abstract long signWithKey(AlgorithmId algorithm, int keyId, ArrayList<Byte> data, ArrayList<Byte> result);

   public abstract long signToBuffer(AlgorithmId algorithm, int keyId, ResponseBuffer output);

   /** Byte 27 of the card information: non-zero when the PIN goes encrypted; byte 28: the key type. */
   public long readKeyDescriptor(DeviceKeyDescriptor descriptor) {
      ArrayList<Byte> bytes = new ArrayList<Byte>();
      long ret = this.readFileBytes(CARD_INFO_FILE, DESCRIPTOR_OFFSET, 2, bytes);
      if (0L != ret) return ret;
      descriptor.reader.smartCard = bytes.get(0) != 0;
      descriptor.settings.keyType = String.format("%02X", bytes.get(1) & 0xFF);
      return 0L;
   }

   public void setKeyDescriptor(DeviceKeyDescriptor descriptor) {
      AppContext.reader = descriptor.reader;
      AppContext.settings = descriptor.settings;
   }

   /** A PIN length within Limits. */
   protected long checkLength(long length) {
      return length < Limits.minPinLength || length > Limits.maxPinLength ? 3759144966L : 0L;
   }

   /** A read may start no further than maxReadLength. */
   protected long encodeOffset(int offset) {
      return offset < 0 || offset > this.maxReadLength ? 3759144965L : 0L;
   }

   /** A key reference names a file: 1 to 7FFF. */
   protected long checkKeyId(int keyId) {
      return keyId <= 0 || keyId > 0x7FFF ? 3759144965L : 0L;
   }

   /**
    * Reads the selected file from offset to its end, a chunk at a time: the card answers a read
    * past the end with fewer bytes (6282) or, at the end itself, with 6B00.
    */
   protected long readFileToEnd(int fileIndex, int offset, ArrayList<Byte> dataOutput) {
      while (true) {
         byte[] command = {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) this.chunkSize};
         ResponseData response = new ResponseData();
         ResponseData statusWord = new ResponseData();
         long ret = this.channel.transmit(command, response, statusWord);
         if (0L != ret) return ret;
         int sw = (int) ByteUtil.bytesToInt(statusWord.data);
         if (sw == 0x6B00) return 0L;
         if (sw != 0x9000 && sw != 0x6282) return 0xE0100000L | sw;
         dataOutput.addAll(ByteUtil.toList(response.data));
         offset += response.data.length;
         if (sw == 0x6282 || response.data.length < this.chunkSize) return 0L;
      }
   }
}
