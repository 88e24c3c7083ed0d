/*
 * Runs the app as MainActivityTest does and fills in all six fields. It taps the card chosen by
 * the card system property and prints each child of the layout root as hint and text, which lets
 * the screen be inspected without a device. Any value other than id or eid taps the passport chip.
 */
package com.obdeLor;

import static app.device.NfcFieldStandIn.ISO_DEP_B;
import static app.device.NfcFieldStandIn.NFC_B;
import static app.device.NfcFieldStandIn.discovered;
import static app.device.NfcFieldStandIn.tag;

import android.view.ViewGroup;
import android.widget.TextView;

import app.device.EidCardStandIn;
import app.device.IdCardStandIn;
import app.device.PassportChipStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, fills in its screen, taps a stand-in card (-Dcard=passport,
 * id or eid) and prints the screen: mvn test -Dtest=StartApp -Dcard=passport
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ActivityController<MainActivity> app = MainActivityTest.start();
		MainActivity screen = app.get();
		// Typed values are in the same order as the field ids on the next line, so index i pairs
		// them.
		String[] typed = {"L898902C3", "740812", "120415", "1234", EidCardStandIn.KEY_NAME, "hello"};
		int[] fields = {R.id.document_number, R.id.birth_date, R.id.expiry_date, R.id.eid_pin, R.id.eid_key_name, R.id.eid_data};
		for (int i = 0; i < fields.length; i++) {
			((TextView) screen.findViewById(fields[i])).setText(typed[i]);
		}
		// Without -Dcard the run uses the passport.
		String card = System.getProperty("card", "passport");
		if (card.equals("id")) {
			app.newIntent(discovered(tag(new IdCardStandIn(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}), NFC_B)));
		} else if (card.equals("eid")) {
			// The PIN matches the one typed above, and key type 00 makes the card check an
			// encrypted PIN.
			app.newIntent(discovered(tag(new EidCardStandIn("1234", "00", 1), ISO_DEP_B)));
		} else {
			app.newIntent(discovered(tag(new PassportChipStandIn(Host.MRZ), ISO_DEP_B)));
		}
		// The first child of the content view is the root of the activity's own layout.
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("---- screen after a tapped " + card + " card ----");
		for (int i = 0; i < root.getChildCount(); i++) {
			// Each child of the root is cast to TextView so that it can print its hint and its
			// text.
			TextView view = (TextView) root.getChildAt(i);
			System.out.println(view.getHint() + ": " + view.getText());
		}
	}
}
