package com.readEIDCard;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.card.NegotiationResult;
import app.card.session.CardCommands;
import app.crypto.SessionCrypto;
import app.crypto.constants.ApduContext;
import app.crypto.util.ByteUtil;
import app.eid.data.PinState;

import com.obdeLor.EidUserInfo;

import java.util.ArrayList;

/** Reads an eID card over a tag's IsoDep, through the eID card layer (app/). */
public final class EidCardReader {

	/** What a read asks of its host. */
	public interface EidReadListener {
		String getEidPin(int nPinType);

		EidUserInfo GetEidUserInfo();
	}

	/** Whether the tag's card holds the eID application. */
	public static boolean isEidCard(Tag tag) {
		IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
		if (isoDep == null) {
			return false;
		}
		SessionCrypto session = new SessionCrypto(new CardCommands(new IsoDepChannel(isoDep)));
		NegotiationResult result = new NegotiationResult();
		boolean supported = session.negotiate(result) == 0L && result.supported;
		session.resetSession();
		return supported;
	}

	/**
	 * Verifies the listener's PIN, then has the card process the listener's data with its key for
	 * appType's use. Returns the card's result in hex, or null on any failure.
	 */
	public String read(Intent intent, EidReadListener listener, AppType appType) {
		Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
		if (isoDep == null || listener == null || appType == null) {
			return null;
		}
		CardCommands commands = new CardCommands(new IsoDepChannel(isoDep));
		SessionCrypto session = new SessionCrypto(commands);
		try {
			NegotiationResult result = new NegotiationResult();
			String pin = listener.getEidPin(0);
			EidUserInfo user = listener.GetEidUserInfo();
			if (session.negotiate(result) != 0L || !result.supported || pin == null || user == null
					|| user.keyName == null || !ByteUtil.isHex(user.keyName) || user.data == null) {
				return null;
			}
			if (commands.verifyPin(ApduContext.TEID_ROLE_USER, pin, new PinState()) != 0L) {
				return null;
			}
			ArrayList<Byte> output = new ArrayList<Byte>();
			if (session.performCrypto(ByteUtil.hexToBytes(user.keyName), false, appType.usage, ByteUtil.toList(user.data), output) != 0L) {
				return null;
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : output) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		} finally {
			session.resetSession();
		}
	}
}
