/*
 * Adapts an IsoDep to scuba's CardService so that jmrtd's PassportService can drive it. open
 * connects if needed, transmit passes the command bytes through transceive and wraps the reply,
 * and close ends the connection. IOExceptions become CardServiceException with the same message.
 * getATR answers with the tag's historical bytes, and a lost connection is judged only by whether
 * the tag is still connected.
 */
package com.readePassport;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/** jmrtd's card service over a tag's IsoDep. */
final class IsoDepCardService extends CardService {
	private final IsoDep isoDep;

	IsoDepCardService(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	@Override
	public void open() throws CardServiceException {
		try {
			if (!isoDep.isConnected()) {
				isoDep.connect();
			}
		} catch (IOException e) {
			throw new CardServiceException(e.getMessage());
		}
	}

	@Override
	public boolean isOpen() {
		return isoDep.isConnected();
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
		try {
			return new ResponseAPDU(isoDep.transceive(command.getBytes()));
		} catch (IOException e) {
			throw new CardServiceException(e.getMessage());
		}
	}

	@Override
	public byte[] getATR() {
		return isoDep.getHistoricalBytes();
	}

	@Override
	public void close() {
		try {
			isoDep.close();
		} catch (IOException e) {
			// the tag is gone already
		}
	}

	@Override
	public boolean isConnectionLost(Exception e) {
		return !isoDep.isConnected();
	}
}
