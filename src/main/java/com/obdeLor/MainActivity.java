/*
 * One activity reads whatever card an NFC tech-discovered intent brings, both at launch and on
 * each new intent, and shows the outcome. read takes the card type from detectCardType when the
 * reader auto-detects, or else from the reader's fixed cardType. It then hands the intent to the
 * matching TwoGeneralCardReader call. The reader calls back through ActiveCallBack for the
 * passport BAC data and the eID PIN, key name and data, all taken from the screen's fields.
 * Through the same interface it reports progress and user text into the result line.
 */
package com.obdeLor;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.readEIDCard.AppType;

import java.nio.charset.StandardCharsets;

/** The app's one screen: the data a read needs, and what the reader shows. */
public class MainActivity extends Activity implements ActiveCallBack {
	private static final String COUNTRY_CODE = "CHN";

	private TwoGeneralCardReader reader;
	private EditText documentNumber;
	private EditText birthDate;
	private EditText expiryDate;
	private EditText eidPin;
	private EditText eidKeyName;
	private EditText eidData;
	private TextView result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		documentNumber = findViewById(R.id.document_number);
		birthDate = findViewById(R.id.birth_date);
		expiryDate = findViewById(R.id.expiry_date);
		eidPin = findViewById(R.id.eid_pin);
		eidKeyName = findViewById(R.id.eid_key_name);
		eidData = findViewById(R.id.eid_data);
		result = findViewById(R.id.result);
		reader = new TwoGeneralCardReader(this, this, true);
		read(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this tag intent from now on.
		setIntent(intent);
		read(intent);
	}

	private void read(Intent intent) {
		// Only a tech-discovered intent carries a tag; others, and null, leave the screen
		// unchanged.
		if (intent == null || !NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			return;
		}
		eCardType type = reader.autoDetect ? reader.detectCardType(intent, null) : reader.cardType;
		String key = getString(R.string.reader_key);
		int code;
		switch (type) {
			case eTwoGeneralCard:
				code = reader.obdeLor(key, intent, null, COUNTRY_CODE);
				// This screen counts 90 as success; other codes show as numbers.
				result.setText(code == 90 ? reader.twoCardInfo.toString() : getString(R.string.result_code, code));
				break;
			case ePassportCard:
				code = reader.readPassport(intent, null);
				result.setText(code == 90 ? reader.passportInfo.toString() : getString(R.string.result_code, code));
				break;
			case eEidCard:
				result.setText(getString(R.string.result_code, reader.readEidCard(key, intent, AppType.SIGN)));
				break;
			default:
				result.setText(R.string.card_unknown);
				break;
		}
	}

	@Override
	public PassportInfo GetPassportUserInfo() {
		return new PassportInfo(documentNumber.getText().toString(), birthDate.getText().toString(), expiryDate.getText().toString());
	}

	@Override
	public String GetEidPin(int nPinType) {
		// nPinType is not used: every request gets the one PIN field.
		return eidPin.getText().toString();
	}

	@Override
	public EidUserInfo GetEidUserInfo() {
		return new EidUserInfo(eidKeyName.getText().toString(), eidData.getText().toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void readProgress(int percent) {
		// Progress overwrites the result line, so whatever is set last stays shown.
		result.setText(percent + "%");
	}

	@Override
	public void setUserInfo(String userInfo) {
		result.setText(userInfo);
	}
}
