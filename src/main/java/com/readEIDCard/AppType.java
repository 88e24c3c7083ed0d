package com.readEIDCard;

import app.crypto.constants.KeyUsage;

/** Which of its key's uses an eID read asks of the card. */
public enum AppType {
	SIGN(KeyUsage.TEID_SIGN),
	KEY_EXCHANGE(KeyUsage.TEID_KEY_EXCHANGE);

	public final KeyUsage usage;

	AppType(KeyUsage usage) {
		this.usage = usage;
	}
}
