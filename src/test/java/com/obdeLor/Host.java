package com.obdeLor;

import java.util.ArrayList;
import java.util.List;

/** A host as an app would be one: it gives the reader what it asks for and keeps what it shows. */
final class Host implements ActiveCallBack {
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
}
