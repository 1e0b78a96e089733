/*
 * Tests the hospital's patient list and the form that adds a patient. Tests seed users and
 * patients with direct requests, log in as a Hospital user, and find list rows by "name at area".
 * The form tests cover a success path that returns to the list, service failures while the area
 * spinner loads or while the form is submitted, and field validation that stops the request.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.AdminUsersTest.row;
import static com.briviro.dengueta.lk.AdminUsersTest.text;
import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The hospital's patient list, and adding a patient. */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {

	@Test
	public void hospitalListsAllPatients() throws Exception {
		String patient = unique("Nimal");
		// addPatient always sends age 30, which the row must show.
		addPatient("General Hospital", patient, "Narahenpita");
		String hospital = unique("hospital");
		createUser(hospital, "Hospital", "Narahenpita");
		// overHttps fails the test unless every web connection made during login and list loading
		// uses https.
		overHttps(() -> {
			ListView list = (ListView) login(hospital, "secret1").findViewById(R.id.listview);
			waitUntil(() -> list.getAdapter() != null);
			// The view with id patientHospital carries the age line.
			assertEquals("Age - 30", text(row(list, patient + " at Narahenpita"), R.id.patientHospital));
		});
	}

	@Test
	public void addedPatientIsListedUnderTheHospital() throws Exception {
		String hospital = unique("hospital");
		createUser(hospital, "Hospital", "Narahenpita");
		Activity home = login(hospital, "secret1");
		// The settings menu item opens the AddHospital form.
		shadowOf(home).clickMenuItem(R.id.action_settings);
		AddHospital add = (AddHospital) follow(shadowOf(home).getNextStartedActivity());
		Spinner gnd = (Spinner) add.findViewById(R.id.userArea);
		waitUntil(() -> gnd.getAdapter() != null);
		// The second area entry is expected to be Kirulapone South, the area under which the row
		// is later found.
		gnd.setSelection(1);
		String patient = unique("Kamala");
		type(add, R.id.patient_name, patient);
		type(add, R.id.patient_age, "41");
		type(add, R.id.patient_address, "5 Temple Lane");
		type(add, R.id.patient_Type, "Home");
		click(add, R.id.patient_add);
		// On success the form starts the hospital list again, and waitForStart returns that
		// intent.
		Intent back = waitForStart(add);
		assertEquals("Patient Added Successfully", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) follow(back).findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		// The view with id patientAge carries the adding hospital's user name.
		assertEquals(hospital, text(row(list, patient + " at Kirulapone South"), R.id.patientAge));
	}

	@Test
	public void addPatientTellsWhenTheServiceIsOutOfReach() throws Exception {
		offline(() -> {
			// Offline, the area spinner cannot load, so submitting is refused for a missing area
			// before any request is made.
			AddHospital add = fill(open(AddHospital.class));
			waitForToast("Server not reachable");
			click(add, R.id.patient_add);
			assertEquals("Please Select the Area", ShadowToast.getTextOfLatestToast());
		});
		// Online, the spinner loads first; only the submit itself then runs offline.
		AddHospital add = fill(open(AddHospital.class));
		waitUntil(() -> ((Spinner) add.findViewById(R.id.userArea)).getAdapter() != null);
		// The reset keeps the wait below from matching the toast raised while the area spinner was
		// loading.
		ShadowToast.reset();
		offline(() -> {
			click(add, R.id.patient_add);
			waitForToast("Server not reachable");
		});
		// A failed submit must not return to the list.
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	private static AddHospital fill(AddHospital add) {
		type(add, R.id.patient_name, "Sunil");
		type(add, R.id.patient_age, "52");
		type(add, R.id.patient_address, "3 Canal Road");
		type(add, R.id.patient_Type, "Home");
		return add;
	}

	@Test
	public void emptyPatientFieldsSendNoRequest() {
		AddHospital add = open(AddHospital.class);
		type(add, R.id.patient_name, "Sunil");
		// With only the name filled, age and address get errors and no screen starts.
		click(add, R.id.patient_add);
		assertNotNull(((EditText) add.findViewById(R.id.patient_age)).getError());
		assertNotNull(((EditText) add.findViewById(R.id.patient_address)).getError());
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
