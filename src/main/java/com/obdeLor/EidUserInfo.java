package com.obdeLor;

/** An eID read's key (the hex name of its slot on the card) and the data the card processes. */
public final class EidUserInfo {
	public String keyName;
	public byte[] data;

	public EidUserInfo(String keyName, byte[] data) {
		this.keyName = keyName;
		this.data = data;
	}
}
