/*
 * Holds the text fields of one passport read as public strings. The constructor calls Zero, which
 * sets every field to the empty string, so a new or reset object never prints null.
 */
package com.readePassport;

/** What a passport read yields: the MRZ of the chip's DG1. */
public final class ePassportInfo {
	public String documentNumber;
	public String surname;
	public String givenNames;
	public String nationality;
	public String issuingState;
	/** YYMMDD. */
	public String dateOfBirth;
	public String gender;
	/** YYMMDD. */
	public String dateOfExpiry;

	public ePassportInfo() {
		Zero();
	}

	public void Zero() {
		documentNumber = surname = givenNames = nationality = issuingState = dateOfBirth = gender = dateOfExpiry = "";
	}

	@Override
	public String toString() {
		// Joins seven fields with single spaces and leaves out issuingState, so a zeroed object
		// prints as six spaces.
		return documentNumber + " " + surname + " " + givenNames + " " + nationality + " " + dateOfBirth + " " + gender + " " + dateOfExpiry;
	}
}
