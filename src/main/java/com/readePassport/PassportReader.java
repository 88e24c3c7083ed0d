package com.readePassport;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.obdeLor.PassportInfo;

import java.io.IOException;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.b_2;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/** Reads a passport's DG1 with jmrtd, after BAC, over a tag's IsoDep or the Bluetooth reader's service. */
public final class PassportReader {

	/** What a read asks of its host: the BAC data. */
	public interface PassportReadListener {
		PassportInfo GetPassportUserInfo();
	}

	/** SELECT of the passport application (AID A0000002471001). */
	private static final byte[] SELECT_APPLICATION = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07,
			(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
	private static final int MAX_BLOCK_SIZE = 224;

	/** Whether the card selects the passport application: over the tag when there is one, else over cardService. */
	public static boolean isPassport(Tag tag, b_2 cardService) {
		byte[] reply;
		try {
			if (tag != null) {
				IsoDep isoDep = IsoDep.get(tag);
				if (isoDep == null) {
					return false;
				}
				isoDep.connect();
				reply = isoDep.transceive(SELECT_APPLICATION);
				isoDep.close();
			} else if (cardService != null) {
				reply = cardService.RequestCmd(cardService, SELECT_APPLICATION);
			} else {
				return false;
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
		return reply != null && reply.length >= 2 && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0x00;
	}

	/** 90 when DG1 was read into info, 41 otherwise. */
	public int read(Intent intent, PassportReadListener listener, b_2 cardService, boolean passportMode, ePassportInfo info) {
		PassportInfo key = listener == null ? null : listener.GetPassportUserInfo();
		if (key == null || info == null) {
			return 41;
		}
		CardService service = cardService;
		if (!passportMode) {
			Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
			service = isoDep == null ? null : new IsoDepCardService(isoDep);
		}
		if (service == null) {
			return 41;
		}
		PassportService passport = new PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, MAX_BLOCK_SIZE, false, false);
		try {
			passport.open();
			passport.sendSelectApplet(false);
			passport.doBAC(new BACKey(key.documentNumber, key.dateOfBirth, key.dateOfExpiry));
			MRZInfo mrz = new DG1File(passport.getInputStream(PassportService.EF_DG1, MAX_BLOCK_SIZE)).getMRZInfo();
			info.documentNumber = mrz.getDocumentNumber();
			info.surname = mrz.getPrimaryIdentifier();
			info.givenNames = mrz.getSecondaryIdentifier();
			info.nationality = mrz.getNationality();
			info.issuingState = mrz.getIssuingState();
			info.dateOfBirth = mrz.getDateOfBirth();
			info.gender = mrz.getGender().toString();
			info.dateOfExpiry = mrz.getDateOfExpiry();
			return 90;
		} catch (Exception e) {
			return 41;
		} finally {
			passport.close();
		}
	}
}
