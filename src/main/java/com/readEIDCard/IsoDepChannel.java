/*
 * Sends each command through IsoDep, connecting first if needed, and splits the reply into data
 * and its last two status bytes. Its own failures carry distinct 0xE015 codes: a transceive error,
 * a reply under two bytes, and a failed close. The session handle is 1 while the tag is connected
 * and 0 otherwise.
 */
package com.readEIDCard;

import android.nfc.tech.IsoDep;

import app.device.CardChannel;
import app.eid.data.ResponseData;

import java.io.IOException;
import java.util.Arrays;

/** The eID card layer's channel over a tag's IsoDep; the session is the tag's connection. */
final class IsoDepChannel implements CardChannel {
	private final IsoDep isoDep;

	IsoDepChannel(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	@Override
	public long transmit(byte[] command, ResponseData response, ResponseData statusWord) {
		byte[] reply;
		try {
			if (!isoDep.isConnected()) {
				isoDep.connect();
			}
			reply = isoDep.transceive(command);
		} catch (IOException | RuntimeException e) {
			return 0xE0150001L;
		}
		if (reply == null || reply.length < 2) {
			return 0xE0150002L;
		}
		// Everything but the last two bytes is data, so a bare 90 00 gives empty data.
		response.data = Arrays.copyOf(reply, reply.length - 2);
		statusWord.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
		return 0L;
	}

	@Override
	public long getSessionHandle() {
		return isoDep.isConnected() ? 1L : 0L;
	}

	@Override
	public long closeSession() {
		try {
			isoDep.close();
			return 0L;
		} catch (IOException e) {
			return 0xE0150003L;
		}
	}
}
