package com.ivsign.android.IDCReader;

/**
 * STAND-IN for a third party's ID-card photo decoder, which needs its licence file. No licence
 * can be had here: wltInit always refuses, and wltGetBMP fails without it.
 */
public final class IDCReaderSDK {
	private IDCReaderSDK() {
	}

	/** 0 when the decoder's licence in the folder is valid; here always -1. */
	public static int wltInit(String folder) {
		return -1;
	}

	/** 1 when the photo was decoded to zp.bmp; here -1, as wltInit never succeeded. */
	public static int wltGetBMP(byte[] photo, byte[] key) {
		return -1;
	}
}
