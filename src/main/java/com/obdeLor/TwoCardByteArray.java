package com.obdeLor;

/**
 * An ID card's fields as the card holds them: text in UTF-16LE, each array the size of its field;
 * the card number (SNID) and the reader's id (DNID) as plain bytes; the photo and fingerprints as
 * the card's blocks.
 */
public final class TwoCardByteArray {
	public byte[] arrSNID = new byte[8];
	public byte[] arrDNID = new byte[16];
	public byte[] arrTwoIdName = new byte[30];
	public byte[] arrTwoIdSex = new byte[2];
	public byte[] arrTwoIdNation = new byte[4];
	public byte[] arrTwoIdBirthday = new byte[16];
	public byte[] arrTwoIdAddress = new byte[70];
	public byte[] arrTwoIdNo = new byte[36];
	public byte[] arrTwoIdSignedDepartment = new byte[30];
	public byte[] arrTwoIdValidityPeriodBegin = new byte[16];
	public byte[] arrTwoIdValidityPeriodEnd = new byte[16];
	/** Residence permits: the pass number, the issue count, a reserved field, the card type, another reserved field. */
	public byte[] arrTwoOtherNO = new byte[18];
	public byte[] arrTwoSignNum = new byte[4];
	public byte[] arrTwoRemark1 = new byte[6];
	public byte[] arrTwoType = new byte[2];
	public byte[] arrTwoRemark2 = new byte[6];
	public byte[] arrTwoIdPhoto = new byte[1024];
	public byte[] arrTwoIdFingerprint = new byte[1024];
}
