/*
 * Runs MainActivity under Robolectric and checks its screen and how it handles tapped cards. start
 * turns on NFC in the shadow system before the activity is built, then launches it as the launcher
 * does. Each test puts a tag-discovered intent through newIntent and reads the result view.
 */
package com.obdeLor;

import static app.device.NfcFieldStandIn.ISO_DEP_B;
import static app.device.NfcFieldStandIn.NFC_B;
import static app.device.NfcFieldStandIn.discovered;
import static app.device.NfcFieldStandIn.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.device.IdCardStandIn;
import app.device.PassportChipStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new test object for each test, so each test gets a fresh activity.
	 */
	private final ActivityController<MainActivity> app = start();

	static ActivityController<MainActivity> start() {
		// NFC must be present and enabled before setup, when the activity starts up.
		Host.enableNfc(RuntimeEnvironment.getApplication());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup moves the activity through creation to a visible, resumed state.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	private TextView view(int id) {
		return app.get().findViewById(id);
	}

	@Test
	public void launcherShowsTheScreen() {
		// All six input fields must be EditText views.
		for (int id : new int[]{R.id.document_number, R.id.birth_date, R.id.expiry_date, R.id.eid_pin, R.id.eid_key_name, R.id.eid_data}) {
			assertTrue(view(id) instanceof EditText);
		}
		assertEquals("", view(R.id.result).getText().toString());
		assertEquals("Hold a card to the phone", view(R.id.result).getHint().toString());
	}

	@Test
	public void tappedPassportShowsItsData() {
		view(R.id.document_number).setText("L898902C3");
		view(R.id.birth_date).setText("740812");
		view(R.id.expiry_date).setText("120415");
		// The document number, birth date and expiry date typed above match the chip's MRZ.
		app.newIntent(discovered(tag(new PassportChipStandIn(Host.MRZ), ISO_DEP_B)));
		// The expected text holds the MRZ fields in a fixed order, separated by spaces.
		assertEquals("L898902C3 ERIKSSON ANNA MARIA UTO 740812 FEMALE 120415", view(R.id.result).getText().toString());
	}

	@Test
	public void tappedIdCardShowsTheRefusedReadsCode() {
		// An ID card tapped over NFC-B ends with code 41 on the screen.
		app.newIntent(discovered(tag(new IdCardStandIn(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}), NFC_B)));
		assertEquals("Result: 41", view(R.id.result).getText().toString());
	}
}
