package com.obdeLor;

import android.nfc.tech.NfcB;

import org.jmrtd.b_2;

/**
 * STAND-IN for the vendor's native ID-card module. Its probe is real: it asks the card, through
 * m_lotusCallBack, for its card number. Its card read and its eID check go to the vendor's
 * service, which checks a device licence (MAC, serial, IMEI and key); that service cannot be had,
 * so both always refuse.
 */
public final class JNIReadTwoCard {
	/** The reader that the module calls back into. */
	public static CardReadListener m_lotusCallBack;

	/** GET the card number: an ID card answers with 8 bytes and 90 00; other cards refuse. */
	private static final byte[] CARD_NUMBER = {0x00, 0x36, 0x00, 0x00, 0x08};

	public boolean isTwoCard(NfcB nfcB) {
		return probe(nfcB);
	}

	public boolean isTwoCard(b_2 cardService) {
		return probe(cardService);
	}

	private static boolean probe(Object device) {
		if (m_lotusCallBack == null) {
			return false;
		}
		byte[] apdus = new byte[258];
		apdus[0] = (byte) CARD_NUMBER.length;
		System.arraycopy(CARD_NUMBER, 0, apdus, 1, CARD_NUMBER.length);
		if (!m_lotusCallBack.callBackExtendIdDeviceProcess(device, apdus)) {
			return false;
		}
		int length = apdus[0] & 0xFF;
		return length == 10 && apdus[9] == (byte) 0x90 && apdus[10] == 0x00;
	}

	/** Refused: the licence service cannot be reached. */
	public boolean getTwoCardInfo(Object cardService, String mac, String serial, String imei, String key,
			TwoCardByteArray info, boolean readPhoto, String countryCode) {
		return false;
	}

	/** Refused: the licence service cannot be reached. */
	public boolean checkEidInfo(String mac, String serial, String imei, String key, String eidData) {
		return false;
	}

	/** True for null or for bytes that are all zero. */
	public static boolean isZero(byte[] data) {
		if (data == null) {
			return true;
		}
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
