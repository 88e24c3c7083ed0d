/*
 * Tests TwoGeneralCardReader, reached over NFC through tagged intents or over a USB reader
 * registered in Robolectric's UsbManager shadow. The shared Host answers the reader's requests for
 * passport BAC data, PIN and eID input and records the lines the reader reports. Cases cover setup
 * and its refusals, card type detection, parsing of ID card fields, the eID signature check,
 * relaying commands to a tag, USB block transfer and passport reads over NFC and over a b_2
 * service. The Host is filled in before each read, because the reader asks it for that data during
 * the read.
 */
package com.obdeLor;

import static app.device.NfcFieldStandIn.ISO_DEP_A;
import static app.device.NfcFieldStandIn.ISO_DEP_B;
import static app.device.NfcFieldStandIn.NFC_B;
import static app.device.NfcFieldStandIn.discovered;
import static app.device.NfcFieldStandIn.tag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import app.device.CardChannel;
import app.device.EidCardStandIn;
import app.device.IdCardStandIn;
import app.device.PassportChipStandIn;
import app.device.ShadowUsbReaderStandIn;
import app.eid.data.ResponseData;

import com.readEIDCard.AppType;

import java.math.BigInteger;
import java.util.Arrays;

import org.jmrtd.b_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwoGeneralCardReaderTest {
	/**
	 * An eight-byte card number for IdCardStandIn.
	 */
	private static final byte[] CARD_NUMBER = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets its own Host, so passport, pin, eid and lines start fresh.
	 */
	private final Host host = new Host();

	private TwoGeneralCardReader nfcReader() {
		Host.enableNfc(context);
		// The third argument is true for NFC and false for USB, as usbReader shows.
		return new TwoGeneralCardReader(context, host, true);
	}

	private TwoGeneralCardReader usbReader(UsbDevice device, boolean permission) {
		if (device != null) {
			// The device must be in the UsbManager shadow, with its permission state, before the
			// reader is built.
			shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		}
		return new TwoGeneralCardReader(context, host, false);
	}

	private static UsbDevice usbDevice(int vendorId, int productId) {
		// One vendor-specific interface (class 0xFF) with a bulk IN endpoint 0x81 and a bulk OUT
		// endpoint 0x02, each with 64-byte packets.
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		// The path's last digit is vendorId mod 10.
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + vendorId % 10, vendorId, productId, 0, 0, 0, "maker", "reader", "1",
				new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
	}

	/** A card that gives one reply to every command. */
	private static CardChannel replying(byte[] reply) {
		return new CardChannel() {
			public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
				// The last two bytes of the reply become the status word and the rest becomes the
				// data, so the reply must be at least two bytes long.
				response.data = Arrays.copyOf(reply, reply.length - 2);
				statusWord.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
				return 0L;
			}

			public long getSessionHandle() {
				return 0L;
			}

			public long closeSession() {
				return 0L;
			}
		};
	}

	@Test
	public void setsUpOverNfcOrTheUsbReaderAndRefusesReadsWithoutOne() {
		assertNotNull(nfcReader().jniReader);
		// No device, a device with another vendor id, and the expected ids without permission all
		// make obdeLor return 41.
		assertEquals(41, usbReader(null, true).obdeLor("", null, null, "CHN"));
		assertEquals(41, usbReader(usbDevice(0x1234, 0x511B), true).obdeLor("", null, null, "CHN"));
		assertEquals(41, usbReader(usbDevice(0x051A, 0x511B), false).obdeLor("", null, null, "CHN"));
		// This reader has no USB device, so in passport mode it detects no card type and refuses
		// the read even though it has a chip service.
		TwoGeneralCardReader withoutSetup = usbReader(null, true);
		withoutSetup.passportMode = true;
		b_2 service = new b_2(new PassportChipStandIn(Host.MRZ));
		assertEquals(eCardType.eUnKwon, withoutSetup.detectCardType(null, service));
		assertEquals(41, withoutSetup.readPassport(null, service));
		TwoGeneralCardReader reader = usbReader(usbDevice(0x051A, 0x511B), true);
		// Vendor 0x051A and product 0x511B with permission are what set usbReady and create
		// jniReader.
		assertEquals(1, reader.usbReady);
		assertNotNull(reader.jniReader);
	}

	@Test
	public void detectsIdEidAndUnknownCards() {
		TwoGeneralCardReader reader = nfcReader();
		assertEquals(eCardType.eTwoGeneralCard, reader.detectCardType(discovered(tag(new IdCardStandIn(CARD_NUMBER), NFC_B)), null));
		assertEquals(eCardType.eEidCard, reader.detectCardType(discovered(tag(new EidCardStandIn("1234", null, 1), ISO_DEP_B)), null));
		EidCardStandIn other = new EidCardStandIn("1234", null, 1);
		other.application = false;
		// An ISO-DEP card that has no eID application is reported as unknown.
		assertEquals(eCardType.eUnKwon, reader.detectCardType(discovered(tag(other, ISO_DEP_A)), null));
		reader.passportMode = true;
		// In passport mode the card comes through the b_2 service and the intent is null.
		assertEquals(eCardType.eTwoGeneralCard, reader.detectCardType(null, new b_2(new IdCardStandIn(CARD_NUMBER))));
	}

	@Test
	public void idCardReadIsRefusedByTheLicenceAndTheTagIsClosed() {
		TwoGeneralCardReader reader = nfcReader();
		Tag tag = tag(new IdCardStandIn(CARD_NUMBER), NFC_B);
		assertEquals(41, reader.obdeLor("", discovered(tag), null, "CHN"));
		// The reader reports two lines to the host: the device ids, then a colon followed by
		// digits.
		assertTrue(host.lines.get(0).matches("mac:.* IMEI:.* SN:.*"));
		assertTrue(host.lines.get(1).matches(":\\d+"));
		// A connected technology of -1 shows the reader closed the tag after the refused read.
		assertEquals(-1, tag.getConnectedTechnology());
		// The same code comes back when the reader has no host.
		assertEquals(41, new TwoGeneralCardReader(context, null, true).obdeLor("", discovered(tag(new IdCardStandIn(CARD_NUMBER), NFC_B)), null, "CHN"));
	}

	private static void put(byte[] field, String text) throws Exception {
		// Writes UTF-16LE text into a zero-filled field, and the field must be at least as long as
		// the encoded text or arraycopy throws.
		byte[] bytes = text.getBytes("UTF-16LE");
		Arrays.fill(field, (byte) 0);
		System.arraycopy(bytes, 0, field, 0, bytes.length);
	}

	@Test
	public void parsesAnIdCardsFields() throws Exception {
		TwoGeneralCardReader reader = nfcReader();
		TwoCardByteArray card = new TwoCardByteArray();
		System.arraycopy("SN1".getBytes(), 0, card.arrSNID, 0, 3);
		put(card.arrTwoIdName, "张三");
		put(card.arrTwoIdSex, "1");
		put(card.arrTwoIdNation, "01");
		put(card.arrTwoIdBirthday, "19900102");
		put(card.arrTwoIdAddress, "北京市东城区1号");
		put(card.arrTwoIdNo, "110101199001020011");
		put(card.arrTwoIdSignedDepartment, "北京市公安局");
		put(card.arrTwoIdValidityPeriodBegin, "20200101");
		put(card.arrTwoIdValidityPeriodEnd, "20400101");
		put(card.arrTwoOtherNO, "H12345678");
		put(card.arrTwoSignNum, "01");
		put(card.arrTwoType, "J");
		TwoCardInfo info = reader.parseTwoCardInfo(card);
		// Sex code 1 becomes 男 and nation 01 becomes 汉 with number 1, and the birthday 19900102
		// also appears as 1990年01月02日.
		assertEquals("张三|男|1|汉|1|19900102|1990年01月02日|北京市东城区1号|110101199001020011|北京市公安局|20200101|20400101|H12345678|01|J",
				String.join("|", info.szTwoIdName, info.szTwoIdSex, "" + info.nTwoIdSex, info.szTwoIdNation, "" + info.nTwoIdNation,
						info.szTwoIdBirthday, info.szTwoIdBirthdayL, info.szTwoIdAddress, info.szTwoIdNo, info.szTwoIdSignedDepartment,
						info.szTwoIdValidityPeriodBegin, info.szTwoIdValidityPeriodEnd, info.szTwoOtherNO, info.szTwoSignNum, info.szTwoType));
		assertEquals("SN1", info.szSNID);
		// No photo bytes were set, so the photo comes back as an empty array.
		assertEquals(0, info.arrTwoIdPhoto.length);

		put(card.arrTwoIdSex, "2");
		put(card.arrTwoIdNation, "");
		info = reader.parseTwoCardInfo(card);
		// Sex 2 becomes 女, and an empty nation gives empty text and number 0.
		assertEquals("女 0", info.szTwoIdSex + info.szTwoIdNation + " " + info.nTwoIdNation);
		put(card.arrTwoIdNation, "60");
		info = reader.parseTwoCardInfo(card);
		// Nation 60 keeps its number but gets empty text.
		assertEquals(" 60", info.szTwoIdNation + " " + info.nTwoIdNation);
	}

	@Test
	public void eidReadIsRefusedByTheCheckBehindACardSignature() {
		TwoGeneralCardReader reader = nfcReader();
		EidCardStandIn card = new EidCardStandIn("1234", "01", 1);
		Intent intent = discovered(tag(card, ISO_DEP_B));
		byte[] digest = new byte[32];
		Arrays.fill(digest, (byte) 0x44);
		// The host supplies the slot's key name and a 32-byte digest for the card to sign.
		host.eid = new EidUserInfo(EidCardStandIn.KEY_NAME, digest);
		assertEquals(41, reader.readEidCard("", intent, AppType.SIGN));

		// read returns the signature as a hex string, which is parsed in base 16 below.
		String signed = reader.eidReader.read(intent, reader, AppType.SIGN);
		byte[] keyFile = card.files.get(EidCardStandIn.KEY_FILE);
		// Modulus from bytes 2 to 129 of the key file and exponent from bytes 130 to 133.
		byte[] block = new BigInteger(signed, 16).modPow(new BigInteger(1, Arrays.copyOfRange(keyFile, 130, 134)),
				new BigInteger(1, Arrays.copyOfRange(keyFile, 2, 130))).toByteArray();
		assertEquals(127, block.length);
		// The recovered block is 127 bytes long once its leading zero is dropped, and it ends with
		// the digest at 95 to 126.
		assertArrayEquals(digest, Arrays.copyOfRange(block, 95, 127));

		host.pin = "9999";
		// With a wrong PIN from the host, read returns null.
		assertNull(reader.eidReader.read(intent, reader, AppType.SIGN));
	}

	@Test
	public void relaysCommandsAndTrimsTheReply() throws Exception {
		TwoGeneralCardReader reader = nfcReader();
		// The channel answers every command with data 01 02 90 and status 00 00.
		NfcB nfcB = NfcB.get(tag(replying(new byte[]{1, 2, (byte) 0x90, 0, 0}), NFC_B));
		nfcB.connect();
		// A length byte 5, then the command 00 84 00 00 08, with spare room for the reply.
		byte[] apdus = {5, 0, (byte) 0x84, 0, 0, 8, 0, 0};
		assertTrue(reader.callBackExtendIdDeviceProcess(nfcB, apdus));
		// The reply replaces the command in the same buffer: a length byte 4, then 01 02 90 00.
		assertArrayEquals(new byte[]{4, 1, 2, (byte) 0x90, 0}, Arrays.copyOf(apdus, 5));
		// A length of 2 with only 00 84 after it, and a length of 9 with one byte after it, both
		// return false.
		assertFalse(reader.callBackExtendIdDeviceProcess(nfcB, new byte[]{2, 0, (byte) 0x84}));
		assertFalse(reader.callBackExtendIdDeviceProcess(nfcB, new byte[]{9, 0}));
	}

	@Test
	public void movesBlocksOverTheUsbReader() {
		TwoGeneralCardReader reader = usbReader(usbDevice(0x051A, 0x511B), true);
		byte[] packet = new byte[64];
		packet[0] = 7;
		packet[63] = 9;
		// Two 64-byte packets are queued for the reader to read: one all zeros, then one that
		// starts with 7 and ends with 9.
		ShadowUsbReaderStandIn.send(new byte[64]);
		ShadowUsbReaderStandIn.send(packet);
		byte[] buff = new byte[65];
		assertTrue(reader.transceiveBlock(true, buff));
		// buff[0] holds the length 64, and the packet fills buff[1] to buff[64].
		assertEquals(64, buff[0]);
		assertEquals(7, buff[1]);
		assertEquals(9, buff[64]);
		// A second read fails.
		assertFalse(reader.transceiveBlock(true, buff));
		assertTrue(reader.transceiveBlock(false, buff));
		// The same write with a 64-byte buffer instead of 65 fails.
		assertFalse(reader.transceiveBlock(false, new byte[64]));
		reader.passportMode = true;
		// In passport mode the call succeeds even with a one-byte buffer.
		assertTrue(reader.transceiveBlock(true, new byte[1]));
	}

	@Test
	public void detectsAndReadsAPassportOnlyWithItsBacData() {
		TwoGeneralCardReader reader = nfcReader();
		Intent intent = discovered(tag(new PassportChipStandIn(Host.MRZ), ISO_DEP_B));
		assertEquals(eCardType.ePassportCard, reader.detectCardType(intent, null));
		// The host's document number, birth date and expiry date match the chip's MRZ, so the read
		// returns 90.
		host.passport = new PassportInfo("L898902C3", "740812", "120415");
		assertEquals(90, reader.readPassport(intent, null));
		assertEquals("L898902C3 ERIKSSON ANNA MARIA UTO 740812 FEMALE 120415", reader.passportInfo.toString());

		// One character of the document number differs, so the read returns 41 and leaves
		// passportInfo with empty text.
		host.passport = new PassportInfo("L898902C4", "740812", "120415");
		assertEquals(41, reader.readPassport(intent, null));
		assertEquals("", reader.passportInfo.documentNumber + reader.passportInfo.surname);
	}

	@Test
	public void readsAPassportOverTheBluetoothService() {
		TwoGeneralCardReader reader = nfcReader();
		// Passport mode makes detection and reading go through the b_2 service, so the intent is
		// null.
		reader.passportMode = true;
		b_2 service = new b_2(new PassportChipStandIn(Host.MRZ));
		assertEquals(eCardType.ePassportCard, reader.detectCardType(null, service));
		host.passport = new PassportInfo("L898902C3", "740812", "120415");
		assertEquals(90, reader.readPassport(null, service));
		assertEquals("ERIKSSON", reader.passportInfo.surname);
	}
}
