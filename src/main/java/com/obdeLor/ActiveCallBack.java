package com.obdeLor;

/** The host of a TwoGeneralCardReader: it supplies what a read needs and shows what it yields. */
public interface ActiveCallBack {
	PassportInfo GetPassportUserInfo();

	String GetEidPin(int nPinType);

	EidUserInfo GetEidUserInfo();

	void readProgress(int percent);

	void setUserInfo(String userInfo);
}
