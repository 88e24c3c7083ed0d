package com.obdeLor;

/**
 * What the ID-card module calls back into while it reads: block transfers over the USB reader,
 * the user line it builds, its progress, and command exchanges with the card.
 */
public interface CardReadListener {
	boolean transceiveBlock(boolean isRead, byte[] buff);

	void callBackUserInfo(byte[] userInfo);

	void callBackrReadProgress(int percent);

	/** apdus holds a length byte and a command; on true it holds the reply in the same form. */
	boolean callBackExtendIdDeviceProcess(Object device, byte[] apdus);
}
