package com.obdeLor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

/** A host as an app would be one: it gives the reader what it asks for and keeps what it shows. */
final class Host implements ActiveCallBack {
	static final MRZInfo MRZ = new MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812",
			Gender.FEMALE, "120415", "ZE184226B");
	PassportInfo passport;
	String pin = "1234";
	EidUserInfo eid;
	final List<String> lines = new ArrayList<String>();

	public PassportInfo GetPassportUserInfo() {
		return passport;
	}

	public String GetEidPin(int nPinType) {
		return pin;
	}

	public EidUserInfo GetEidUserInfo() {
		return eid;
	}

	public void readProgress(int percent) {
	}

	public void setUserInfo(String userInfo) {
		lines.add(userInfo);
	}

	/** A phone with NFC, switched on. */
	static void enableNfc(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
	}
}
