/*
 * Implements card commands as APDUs sent over a CardChannel: PIN verification, applet and file
 * selection, chunked file reads, parsing of a fixed card-info record, random challenges, signing,
 * and reading key data into a ResponseBuffer. Each command builds an Apdu, calls channel.transmit,
 * and then checks the two-byte status word. A transport failure code is passed back unchanged, any
 * status other than 0x9000 comes back as 0xE0100000 OR the status word, and 0 means success. The
 * methods share the size settings set in the constructor, static fields in Limits and DesCipher,
 * and AppContext's reader and settings. readFileBytes selects the file before reading, and
 * encrypted PIN verification asks the card for a challenge before sending the PIN.
 */
package app.card.session;

import app.crypto.session.Transport;
import app.eid.card.util.Apdu;
import app.crypto.util.ByteUtil;
import app.eid.card.util.Log2;
import app.eid.card.util.crypto.BlockCipher;
import app.eid.card.util.crypto.Digest;
import app.crypto.util.cipher.DesCipher;
import app.eid.card.util.crypto.RsaCipher;
import app.crypto.constants.AlgorithmId;
import app.crypto.constants.ApduContext;
import app.eid.card.model.ResponseBuffer;
import app.card.CardInfo;
import app.eid.data.PinState;
import app.eid.data.ResponseData;
import app.device.CardChannel;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class CardCommands extends Transport {

    /**
     * Writes the PIN length range into static Limits fields, so the 4–12 range applies to every
     * user of Limits, not only to this instance. chunkSize caps each READ BINARY at 240 bytes, and
     * keyIndex is later passed to ByteUtil.encodeLength when signWithKey builds the Lc field.
     */
    public CardCommands(CardChannel channel) {
        super(channel);
        Limits.minPinLength = 4L;
        Limits.maxPinLength = 12L;
        this.maxReadLength = 32767L;
        this.maxWriteLength = 65535L;
        this.keyIndex = 1;
        this.bufferSize = 4096L;
        this.chunkSize = 240;
    }

    @Override
    public final long verifyPin(ApduContext apduContext, String pin, PinState pinState) {
        byte[] pinBlock = null;
        if (channel == null) {
            return 3759341593L;
        }
        if (apduContext == null || pin == null) {
            return 3759341573L;
        }

        // 檢查 PIN 長度
        long ret = checkLength(pin.length());
        if (0L != ret) return ret;

        // Clears the outcome fields before any card traffic, so a failed transmit leaves pinState
        // unlocked with 0 retries rather than holding stale values.
        pinState.locked = false;
        pinState.retriesLeft = 0;

        // 檢查原始長度, 若為奇數則補F
        String paddedPin = pin;
        // Hex decoding needs an even number of digits, so a trailing F pads odd-length PINs. For
        // example "12345" becomes "12345F" and decodes to bytes 0x12 0x34 0x5F.
        if (paddedPin.length() % 2 == 1) paddedPin += "F";
        byte[] originalPinBytes = ByteUtil.hexToBytes(paddedPin);

        // 智慧卡模式下以卡片挑戰值加密 PIN
        boolean pinEncrypted = false;
        // On a smart-card reader the PIN is never sent directly. A key is derived from the PIN and
        // used to encrypt a fresh card challenge, and that block is sent instead. Any keyType
        // other than "00" or "01" leaves pinBlock unset.
        if (AppContext.reader.isSmartCard()) {
            pinEncrypted = true;
            ArrayList<Byte> output = new ArrayList<Byte>();
            switch (AppContext.settings.keyType) {
                case "00": {
                    Digest pinDigest = new Digest();
                    pinDigest.reset();
                    pinDigest.update(ByteUtil.hexToBytes(paddedPin));
                    byte[] digest = pinDigest.digest();
                    // Takes the first 16 digest bytes as a two-part key. Below, the first 8 bytes
                    // are appended again to make the 24-byte K1|K2|K1 layout that DESede expects.
                    byte[] pinKey = new byte[16];
                    System.arraycopy(digest, 0, pinKey, 0, 16);
                    ret = getChallenge(8, output);
                    if (0L != ret) return ret;
                    byte[] data = ByteUtil.toByteArray(output);
                    byte[] newKey = new byte[24];
                    System.arraycopy(pinKey, 0, newKey, 0, 16);
                    System.arraycopy(pinKey, 0, newKey, 16, 8);
                    try {
                        // Encryption uses the static DesCipher fields, so concurrent calls would
                        // overwrite each other's key and cipher. ECB with NoPadding works here
                        // because the challenge is exactly one 8-byte block.
                        DesCipher.keyBytes = newKey;
                        DesCipher.keySpec = new DESedeKeySpec(DesCipher.keyBytes);
                        DesCipher.keyFactory = SecretKeyFactory.getInstance("DESede");
                        DesCipher.cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                        DesCipher.key = DesCipher.keyFactory.generateSecret(DesCipher.keySpec);
                        DesCipher.cipher.init(Cipher.ENCRYPT_MODE, DesCipher.key);
                        pinBlock = DesCipher.cipher.doFinal(data);
                    } catch (Exception ex) {
                        new StringBuilder("encryptBytes: ").append(ex.getMessage());
                        Log2.report();
                    }

                    break;
                }

                case "01": {
                    BlockCipher pinHash = new BlockCipher();
                    pinHash.init();
                    pinHash.setKey(ByteUtil.hexToBytes(paddedPin));
                    // The 32-byte buffer starts as zeros and is handed to the PIN-keyed
                    // BlockCipher. Its first 16 bytes afterwards become the key that RsaCipher
                    // uses on a 16-byte challenge.
                    byte[] pinHashBytes = new byte[32];
                    pinHash.encrypt(pinHashBytes);
                    byte[] pinKey = new byte[16];
                    System.arraycopy(pinHashBytes, 0, pinKey, 0, 16);
                    ret = getChallenge(16, output);
                    if (0L != ret) return ret;
                    byte[] data = ByteUtil.toByteArray(output);
                    RsaCipher pinCipher = new RsaCipher();
                    pinCipher.init(pinKey);
                    pinBlock = pinCipher.encrypt(data);

                    break;
                }
            }
        } else {
            pinBlock = originalPinBytes;
        }

        // Lc is one byte, so the PIN block is assumed to be at most 255 bytes. P1 is 0x01 when the
        // body is the encrypted challenge and 0x00 when it is the plain PIN bytes.
        byte[] lc = {(byte) pinBlock.length};
        Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
        apdu.build((byte) 0x00, (byte) 0x20, (byte) (pinEncrypted ? 0x01 : 0x00), (byte) 0x00, lc, pinBlock);

        ResponseData response = new ResponseData();
        ResponseData statusWord = new ResponseData();
        ret = channel.transmit(apdu.command, response, statusWord);
        if (0L != ret) return ret;

        int swValue = (int) ByteUtil.bytesToInt(statusWord.data);
        if (swValue != 0x9000) {
            // 遇 6A86 時改以未加密的 PIN 重送一次
            if ((swValue & 0xFFFF) == 0x6A86) {
                // Fallback retry sends the padded plain PIN with P1 0x00 and P2 0x81, reusing the
                // same Apdu and response objects. Its status word replaces the first one in the
                // checks below, so a 0x9000 here ends in success.
                apdu.build((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, new byte[]{(byte) originalPinBytes.length}, originalPinBytes);
                ret = channel.transmit(apdu.command, response, statusWord);
                if (0L != ret) return ret;

                swValue = (int) ByteUtil.bytesToInt(statusWord.data);
            }

            if ((swValue & 0xFFFF) != 0x9000) {
                if ((swValue & 0xFFFF) == 0x6983 || (swValue & 0xFFFF) == 0x6984) {
                    pinState.locked = true;
                } else if ((swValue & 0xFFF0) == 0x63C0) {
                    pinState.retriesLeft = (swValue & 0x000F);
                    if (pinState.retriesLeft == 0) {
                        pinState.locked = true;
                    }
                }
                return 0xE0100000L | swValue;
            }
        }
        return 0L;
    }

    @Override
    public final long selectApplet() {
        // Passes true, so the AID SELECT is always sent, even when the card-info file could be
        // selected directly.
        return this.selectApplicationAid(true);
    }

    @Override
    public final long readFileBytes(int fileIndex, int offset, int length, ArrayList<Byte> dataOutput) {
        if (this.channel == null) {
            return 3759341593L;
        }

        // encodeOffset only validates the offset here. The high and low offset bytes are taken
        // again inside the loop.
        long ret = encodeOffset(offset);
        if (0L != ret) return ret;

        ret = selectFile(fileIndex);
        if (0L != ret) return ret;

        if (length == 0) return this.readFileToEnd(fileIndex, offset, dataOutput);

        int remaining = length;
        while (remaining > 0) {
            byte offsetHigh = (byte) (offset >> 8);
            byte offsetLow = (byte) offset;
            // The chunk is stored in a byte, so sizes above 127 become negative, and & 0xFF
            // restores them when advancing. For example length 500 at offset 0 reads 240, 240,
            // then 20 bytes at offsets 0, 240, and 480.
            byte chunk = this.chunkSize < remaining ? (byte) this.chunkSize : (byte) remaining;
            byte[] lc = {chunk};
            Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
            apdu.buildWithLe((byte) 0x00, (byte) 0xB0, offsetHigh, offsetLow, lc);
            ResponseData resp = new ResponseData();
            ResponseData sw = new ResponseData();
            ret = this.channel.transmit(apdu.command, resp, sw);
            if (0L != ret) return ret;

            int swVal = (int) ByteUtil.bytesToInt(sw.data);
            if (swVal != 0x9000) {
                return 0xE0100000L | swVal;
            }
            // Offset and remaining only advance when the response carries data. The count advances
            // by the requested chunk size, not by resp.data.length.
            if (resp.data != null) {
                for (int i = 0; i < resp.data.length; i++) {
                    dataOutput.add(Byte.valueOf(resp.data[i]));
                }
                offset += chunk & 0xFF;
                remaining -= (chunk & 0xFF);
            }
        }

        return 0L;
    }

    @Override
    public final long readCardInfo(CardInfo cardInfo) {
        ArrayList<Byte> temp = new ArrayList<Byte>();
        long ret = this.readFileBytes(CARD_INFO_FILE, 0, 64, temp);
        if (0L != ret) return ret;

        byte[] dataBytes = ByteUtil.toByteArray(temp);
        byte[] segment;

        segment = new byte[1];
        System.arraycopy(dataBytes, 16, segment, 0, 1);
        cardInfo.flags = (short) segment[0];

        segment = new byte[2];
        System.arraycopy(dataBytes, 19, segment, 0, 2);
        // The three limit fields are byte-reversed before conversion, whereas the ids and expiry
        // are converted in the order stored. Both orders have to be kept.
        cardInfo.limitB = ByteUtil.bytesToShort(ByteUtil.toByteArray(ByteUtil.reverse(segment)));

        segment = new byte[2];
        System.arraycopy(dataBytes, 21, segment, 0, 2);
        cardInfo.limitC = ByteUtil.bytesToShort(ByteUtil.toByteArray(ByteUtil.reverse(segment)));

        segment = new byte[1];
        System.arraycopy(dataBytes, 23, segment, 0, 1);
        cardInfo.mode = (short) segment[0];

        segment = new byte[2];
        System.arraycopy(dataBytes, 17, segment, 0, 2);
        cardInfo.limitA = ByteUtil.bytesToShort(ByteUtil.toByteArray(ByteUtil.reverse(segment)));

        segment = new byte[2];
        System.arraycopy(dataBytes, 0, segment, 0, 2);
        cardInfo.id1 = (int) ByteUtil.bytesToInt(segment);

        segment = new byte[2];
        System.arraycopy(dataBytes, 2, segment, 0, 2);
        cardInfo.id2 = (int) ByteUtil.bytesToInt(segment);

        segment = new byte[2];
        System.arraycopy(dataBytes, 4, segment, 0, 2);
        cardInfo.id3 = (int) ByteUtil.bytesToInt(segment);

        segment = new byte[2];
        System.arraycopy(dataBytes, 24, segment, 0, 2);
        cardInfo.expiry = ByteUtil.bytesToShort(segment);

        cardInfo.fileSystemType = (short) dataBytes[26];

        // Copies into arrays that must already exist on cardInfo with room for at least 2 and 8
        // bytes.
        System.arraycopy(dataBytes, 6, cardInfo.idExt, 0, 2);
        System.arraycopy(dataBytes, 8, cardInfo.serial, 0, 8);

        return 0L;
    }

    /**
     * Builds a SELECT (INS 0xA4). P1 0x00 selects by a two-byte file identifier encoded from
     * value. P1 0x04 selects by name, using the bytes in extra with Lc set to their count. Any
     * other P1 returns an error code without sending anything.
     */
    private long sendFileCommand(byte param, int value, ArrayList<Byte> extra) {
        long ret;
        if (this.channel == null) {
            return 3759341593L;
        }

        ArrayList<Byte> lcList = new ArrayList<Byte>();
        ArrayList<Byte> dataOutput;
        byte lc;

        switch (param) {
            case 0x00: {
                lc = 0x02;
                dataOutput = ByteUtil.encodeLength(value, 2);
                break;
            }

            case 0x04: {
                lc = (byte) extra.size();
                dataOutput = new ArrayList<Byte>(extra);
                break;
            }

            default: {
                return 3759144965L;
            }
        }

        lcList.add(lc);
        Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
        apdu.buildFromLists((byte) 0x00, (byte) 0xA4, param, (byte) 0x00, lcList, dataOutput);
        ResponseData response = new ResponseData();
        ResponseData statusWord = new ResponseData();
        ret = this.channel.transmit(apdu.command, response, statusWord);
        if (0L != ret) return ret;

        int swValue = (int) ByteUtil.bytesToInt(statusWord.data);
        if (swValue != 0x9000) {
            return 0xE0100000L | swValue;
        }

        return ret;
    }

    @Override
    public final long selectFile(int fileIndex) {
        // The empty list is never read, because P1 0x00 uses only fileIndex.
        return this.sendFileCommand((byte) 0x00, fileIndex, new ArrayList<Byte>());
    }

    @Override
    public final long ensureAppletSelected() {
        return this.selectApplicationAid(false);
    }

    @Override
    public final long selectApplicationAid(boolean useLibrary) {
        long ret;

        boolean selected = false;
        // 若可直接選取檔案 0x4000 則不需再選取 AID
        if (!useLibrary && selectFile(CARD_INFO_FILE) == 0L) {
            selected = true;
        }

        if (!selected || useLibrary) {
            String aidHex = "A000000003454944";
            byte[] aidBytes = ByteUtil.hexToBytes(aidHex);
            ArrayList<Byte> aidList = ByteUtil.toByteList(aidBytes);
            boolean succeeded = false;
            if (sendFileCommand((byte) 0x04, 0, aidList) == 0L) {
                succeeded = true;
            }
            if (!succeeded) {
                ret = sendFileCommand((byte) 0x04, 0, aidList);
                if (0L != ret) return ret;
            }
        }
        return 0L;
    }

    @Override
    public final long getChallenge(int length, ArrayList<Byte> dataOutput) {
        if (this.channel == null) {
            return 3759341593L;
        }

        Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
        byte[] cmdBytes = new byte[]{
            (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08
        };
        cmdBytes[4] = (byte) length;
        apdu.command = Arrays.copyOf(cmdBytes, cmdBytes.length);

        ResponseData response = new ResponseData();
        ResponseData status = new ResponseData();
        long ret = this.channel.transmit(apdu.command, response, status);
        if (0L != ret) return ret;

        int swValue = (int) ByteUtil.bytesToInt(status.data);
        if (swValue != 0x9000) {
            return 0xE0100000L | swValue;
        }

        // response.data is read without a null check, so a success status with no body would throw
        // here.
        for (int i = 0; i < response.data.length; i++) {
            dataOutput.add(Byte.valueOf(response.data[i]));
        }

        return 0L;
    }

    @Override
    public final long signWithKey(AlgorithmId algorithm, int keyId, ArrayList<Byte> data, ArrayList<Byte> result) {
        if (this.channel == null) {
            return 3759341593L;
        }

        Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
        long ret = checkKeyId(keyId);
        if (ret != 0L) return ret;

        ArrayList<Byte> dataBuffer = new ArrayList<Byte>();
        byte[] apduHeader = new byte[4];

        switch (algorithm) {
            case TEID_ALG_RSA1024: {
                // The input must match the key size exactly, so for RSA-1024 exactly 128 bytes are
                // required. The body then totals 7 + 128 = 135 bytes.
                if (data.size() != 128) {
                    return 3759144966L;
                }
                apduHeader[0] = (byte)0x80; apduHeader[1] = (byte)0x48; apduHeader[2] = (byte)0x40; apduHeader[3] = (byte)0x00;
                dataBuffer.add(Byte.valueOf((byte)0xC2));
                dataBuffer.add(Byte.valueOf((byte)0x02));
                dataBuffer.add(Byte.valueOf((byte)(keyId >> 8)));
                dataBuffer.add(Byte.valueOf((byte)keyId));
                dataBuffer.add(Byte.valueOf((byte)0xC1));
                dataBuffer.add(Byte.valueOf((byte)0x81));
                dataBuffer.add(Byte.valueOf((byte)0x80));
                break;
            }

            case TEID_ALG_RSA1280: {
                if (data.size() != 160) {
                    return 3759144966L;
                }
                apduHeader[0] = (byte)0x80; apduHeader[1] = (byte)0x48; apduHeader[2] = (byte)0x40; apduHeader[3] = (byte)0x01;
                dataBuffer.add(Byte.valueOf((byte)0xC2));
                dataBuffer.add(Byte.valueOf((byte)0x02));
                dataBuffer.add(Byte.valueOf((byte)(keyId >> 8)));
                dataBuffer.add(Byte.valueOf((byte)keyId));
                dataBuffer.add(Byte.valueOf((byte)0xC1));
                dataBuffer.add(Byte.valueOf((byte)0x81));
                dataBuffer.add(Byte.valueOf((byte)0xA0));
                break;
            }

            case TEID_ALG_RSA2048: {
                if (data.size() != 256) {
                    return 3759144966L;
                }
                apduHeader[0] = (byte)0x80; apduHeader[1] = (byte)0x48; apduHeader[2] = (byte)0x40; apduHeader[3] = (byte)0x02;
                dataBuffer.add(Byte.valueOf((byte)0xC2));
                dataBuffer.add(Byte.valueOf((byte)0x02));
                dataBuffer.add(Byte.valueOf((byte)(keyId >> 8)));
                dataBuffer.add(Byte.valueOf((byte)keyId));
                dataBuffer.add(Byte.valueOf((byte)0xC1));
                dataBuffer.add(Byte.valueOf((byte)0x82));
                dataBuffer.add(Byte.valueOf((byte)0x01));
                dataBuffer.add(Byte.valueOf((byte)0x00));
                break;
            }

            case TEID_ALG_SM2: {
                if (data.size() != 32) {
                    return 3759144966L;
                }
                // SM2 uses INS 0x4E, while every RSA size uses INS 0x48 with the size chosen by P2
                // (0x00, 0x01, 0x02). Its header plus a 32-byte input gives a 40-byte body.
                apduHeader[0] = (byte)0x80; apduHeader[1] = (byte)0x4E; apduHeader[2] = (byte)0x00; apduHeader[3] = (byte)0x00;
                dataBuffer.add(Byte.valueOf((byte)0xC2));
                dataBuffer.add(Byte.valueOf((byte)0x02));
                dataBuffer.add(Byte.valueOf((byte)(keyId >> 8)));
                dataBuffer.add(Byte.valueOf((byte)keyId));
                dataBuffer.add(Byte.valueOf((byte)0xC1));
                dataBuffer.add(Byte.valueOf((byte)0x82));
                dataBuffer.add(Byte.valueOf((byte)0x00));
                dataBuffer.add(Byte.valueOf((byte)0x20));
                break;
            }

            default: {
                return 3759144967L;
            }
        }

        dataBuffer.addAll(data);
        // The Lc field is encoded from the full body length, and Le is set to 0x00. Any signature
        // bytes returned are appended to result.
        ArrayList<Byte> lenData = ByteUtil.encodeLength(dataBuffer.size(), this.keyIndex);
        apdu.buildFromListsWithLe(apduHeader[0], apduHeader[1], apduHeader[2], apduHeader[3], lenData, dataBuffer, (byte) 0x00);

        ResponseData response = new ResponseData();
        ResponseData statusWord = new ResponseData();
        ret = this.channel.transmit(apdu.command, response, statusWord);
        if (0L != ret) return ret;

        int statusVal = (int) ByteUtil.bytesToInt(statusWord.data);
        if (statusVal != 0x9000) {
            return 0xE0100000L | statusVal;
        }

        if (response.data != null) {
            for (int i = 0; i < response.data.length; i++) {
                result.add(response.data[i]);
            }
        }

        return 0L;
    }

    @Override
    public final long signToBuffer(AlgorithmId algorithm, int keyId, ResponseBuffer output) {
        if (channel == null) {
            return 3759341593L;
        }

        ArrayList<Byte> dataBuffer = new ArrayList<>();
        Apdu apdu = new Apdu(bufferSize, Apdu.Eid.EID_SMART_CARD);
        long ret = checkKeyId(keyId);
        if (ret != 0L) return ret;

        int readLen;
        switch (algorithm) {
            case TEID_ALG_RSA1024:
                readLen = 132;
                break;
            case TEID_ALG_RSA1280:
                readLen = 164;
                break;
            case TEID_ALG_RSA2048:
                readLen = 260;
                break;
            case TEID_ALG_SM2:
                readLen = 64;
                break;
            default:
                return 3759144967L;
        }

        ret = readFileBytes(keyId, 2, readLen, dataBuffer);
        if (ret != 0L) return ret;

        switch (algorithm) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                for (int i = 0; i < readLen - 4; i++) {
                    output.primary[i] = dataBuffer.get(i);
                }
                int endIndex = readLen - 4;
                // Shifts each index into secondary's range. For RSA-1024 readLen is 132, so source
                // indices 128–131 map to secondary[0]–secondary[3].
                for (int i = endIndex; i < readLen; i++) {
                    output.secondary[i + 4 - readLen] = dataBuffer.get(i);
                }
                break;

            case TEID_ALG_SM2:
                for (int i = 0; i < readLen; i++) {
                    output.sm2[i] = dataBuffer.get(i);
                }
                break;

            default:
                return 3759144967L;
        }

        return 0L;
    }
}
