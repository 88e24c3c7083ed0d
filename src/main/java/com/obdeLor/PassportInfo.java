package com.obdeLor;

/** What BAC needs of a passport: its document number, birth date and expiry date (YYMMDD). */
public final class PassportInfo {
	public String documentNumber;
	public String dateOfBirth;
	public String dateOfExpiry;

	public PassportInfo(String documentNumber, String dateOfBirth, String dateOfExpiry) {
		this.documentNumber = documentNumber;
		this.dateOfBirth = dateOfBirth;
		this.dateOfExpiry = dateOfExpiry;
	}
}
