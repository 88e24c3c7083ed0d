package com.obdeLor;

/** The kinds of card detectCardType tells apart. */
public enum eCardType {
	eUnKwon,
	eTwoGeneralCard,
	ePassportCard,
	eEidCard
}
