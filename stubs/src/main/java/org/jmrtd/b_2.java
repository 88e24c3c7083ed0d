/*
 * Wraps a CardChannel as a scuba CardService: transmit goes through RequestCmd, where a nonzero
 * channel result becomes an IOException, rethrown as CardServiceException; open and close only
 * toggle a flag.
 */
package org.jmrtd;

import app.device.CardChannel;
import app.eid.data.ResponseData;

import java.io.IOException;
import java.util.Arrays;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/**
 * STAND-IN for the Bluetooth reader's card service: a CardService over the card stand-in it
 * holds. RequestCmd passes one APDU to the card and returns its reply with the status word.
 */
public class b_2 extends CardService {
	private final CardChannel card;
	private boolean open;

	public b_2(CardChannel card) {
		this.card = card;
	}

	public byte[] RequestCmd(Object device, byte[] apdu) throws IOException {
		ResponseData data = new ResponseData();
		ResponseData statusWord = new ResponseData();
		long ret = card.transmit(apdu, data, statusWord);
		if (ret != 0) {
			throw new IOException("card channel failed: " + Long.toHexString(ret));
		}
		byte[] reply = Arrays.copyOf(data.data, data.data.length + statusWord.data.length);
		System.arraycopy(statusWord.data, 0, reply, data.data.length, statusWord.data.length);
		return reply;
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
		try {
			return new ResponseAPDU(RequestCmd(this, command.getBytes()));
		} catch (IOException e) {
			throw new CardServiceException(e.getMessage());
		}
	}

	@Override
	public byte[] getATR() {
		return new byte[0];
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isConnectionLost(Exception e) {
		return false;
	}
}
