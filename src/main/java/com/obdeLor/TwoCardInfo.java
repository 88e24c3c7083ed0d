/*
 * Holds an ID card's fields decoded to strings and ints, along with the photo and fingerprint
 * bytes. Zero sets every string to empty, both ints to 0 and both arrays to empty. The constructor
 * runs it, so no field starts null.
 */
package com.obdeLor;

/** An ID card's fields, decoded. */
public final class TwoCardInfo {
	public String szSNID;
	public String szDNID;
	public String szTwoIdName;
	public String szTwoIdSex;
	public int nTwoIdSex;
	public String szTwoIdNation;
	public int nTwoIdNation;
	public String szTwoIdBirthday;
	/** The birthday as 1990年01月02日. */
	public String szTwoIdBirthdayL;
	public String szTwoIdAddress;
	public String szTwoIdNo;
	public String szTwoIdSignedDepartment;
	public String szTwoIdValidityPeriodBegin;
	public String szTwoIdValidityPeriodEnd;
	public String szTwoOtherNO;
	public String szTwoSignNum;
	public String szTwoRemark1;
	public String szTwoType;
	public String szTwoRemark2;
	public byte[] arrTwoIdPhoto;
	public byte[] arrTwoIdFingerprint;

	public TwoCardInfo() {
		Zero();
	}

	public void Zero() {
		szSNID = szDNID = szTwoIdName = szTwoIdSex = szTwoIdNation = szTwoIdBirthday = szTwoIdBirthdayL = "";
		szTwoIdAddress = szTwoIdNo = szTwoIdSignedDepartment = szTwoIdValidityPeriodBegin = szTwoIdValidityPeriodEnd = "";
		szTwoOtherNO = szTwoSignNum = szTwoRemark1 = szTwoType = szTwoRemark2 = "";
		nTwoIdSex = 0;
		nTwoIdNation = 0;
		arrTwoIdPhoto = new byte[0];
		arrTwoIdFingerprint = new byte[0];
	}

	@Override
	public String toString() {
		// Name through signing department are joined by spaces and the validity dates by a dash;
		// MainActivity shows this after a read returning 90.
		return szTwoIdName + " " + szTwoIdSex + " " + szTwoIdNation + " " + szTwoIdBirthdayL + " " + szTwoIdAddress + " " + szTwoIdNo
				+ " " + szTwoIdSignedDepartment + " " + szTwoIdValidityPeriodBegin + "-" + szTwoIdValidityPeriodEnd;
	}
}
