/*
 * Drives the MOH and PHI patient dashboards and the on-site verification screen under Robolectric,
 * seeding data with direct service requests and opening screens with the Screens helpers. Each
 * test makes its own users and patients under unique names, logs in, waits for the list adapter,
 * then finds rows by their "name at area" text. A row's state is read as the drawable resource id
 * behind its status image, so the unread, read, alert and tick checks compare resource ids, not
 * pixels. setLocation is package-visible and feeds a simulated GPS fix.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.AdminUsersTest.row;
import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The MOH and PHI dashboards, and verifying a patient on site. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void mohPatientsAreUnreadOnceAndTheBadgeCountsNewOnes() throws Exception {
		// A unique name lets this patient's row be found among rows that other tests left in the
		// shared data.
		String first = unique("Ruwan");
		addPatient("Base Hospital", first, "Maharagama East");
		String officer = unique("officer");
		createUser(officer, "MOH Officer", "Maharagama MOH");
		// Login follows whatever screen the login screen starts; for an MOH Officer that is the
		// MOH dashboard.
		Activity moh = login(officer, "secret1");
		ListView list = loaded(moh);
		// A patient this officer has never listed shows the unread icon.
		assertEquals(R.drawable.unread, icon(row(list, first + " at Maharagama East")));
		TextView alerts = (TextView) moh.findViewById(R.id.alerts);
		// On the first visit every listed patient is new, so the badge text equals the adapter's
		// row count.
		assertEquals(String.valueOf(list.getAdapter().getCount()), alerts.getText().toString());

		// A fresh dashboard instance shows the first patient as read, so the earlier visit must
		// have recorded it as seen.
		list = loaded(open(MOHDashboard.class));
		assertEquals(R.drawable.read, icon(row(list, first + " at Maharagama East")));

		String second = unique("Sunethra");
		addPatient("Base Hospital", second, "Pannipitiya");
		moh = open(MOHDashboard.class);
		list = loaded(moh);
		assertEquals(R.drawable.unread, icon(row(list, second + " at Pannipitiya")));
		assertEquals(R.drawable.read, icon(row(list, first + " at Maharagama East")));
		// The badge now reads 1: only the second patient was added since the last visit.
		assertEquals("1", ((TextView) moh.findViewById(R.id.alerts)).getText().toString());
		moh = open(MOHDashboard.class);
		loaded(moh);
		// A visit with nothing new since the last one hides the badge entirely instead of showing
		// 0.
		assertEquals(View.GONE, moh.findViewById(R.id.alerts).getVisibility());
	}

	@Test
	public void phiVerifiesAPatientOnSite() throws Exception {
		String patient = unique("Chaminda");
		addPatient("Base Hospital", patient, "Kirulapone North");
		String phi = unique("phi");
		createUser(phi, "PHI", "Kirulapone PHI");
		ListView list = loaded(login(phi, "secret1"));
		View row = row(list, patient + " at Kirulapone North");
		// Before verification, a PHI sees the patient with the alert icon.
		assertEquals(R.drawable.alert, icon(row));

		// The fix must exist before the row is clicked; its latitude is the one later expected in
		// the map data.
		setLocation(6.8849, 79.8737);
		// performItemClick needs the adapter position, which position() finds by the row's phi id
		// rather than by the view's place in the list.
		int position = position(list, row);
		list.performItemClick(row, position, position);
		// The click starts PublicUser with the patient's data in the intent; follow builds the
		// screen from that same intent so the name and area fields are prefilled.
		PublicUser verify = (PublicUser) follow(
				shadowOf((Activity) list.getContext()).getNextStartedActivity());
		assertEquals(patient, ((EditText) verify.findViewById(R.id.public_name)).getText().toString());
		assertEquals("Kirulapone North",
				((EditText) verify.findViewById(R.id.public_area)).getText().toString());

		// Taking a second photo must give a new file name, so a retake never writes over the first
		// file.
		ReportTest.takePhoto(verify);
		File retaken = verify.file;
		ReportTest.takePhoto(verify);
		assertNotEquals(retaken.getName(), verify.file.getName());
		assertEquals(View.VISIBLE, verify.findViewById(R.id.camera).getVisibility());
		click(verify, R.id.sendreport_btn);
		// Sending finishes the screen only after the upload and request complete; waitUntil runs
		// the main looper while that work runs in the background.
		waitUntil(verify::isFinishing);
		assertEquals("Reported Sucessfully", ShadowToast.getTextOfLatestToast());

		// The uploaded copy, under the home folder named by a system property, must match the
		// local photo byte for byte.
		File photo = verify.file;
		File uploaded = new File(System.getProperty("stand.in.home"),
				"ftp/public_html/dengue/upload/patient/" + photo.getName());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
		assertTrue(request("get_Mapdata", "get_Mapdata").contains("6.8849"));

		// After verification the row shows the tick icon on a freshly opened dashboard.
		list = loaded(open(PHIDashboard.class));
		assertEquals(R.drawable.tick, icon(row(list, patient + " at Kirulapone North")));
	}

	@Test
	public void verificationNeedsAPositionAndTheFields() throws Exception {
		// Opened with Id "0", an empty Json array and no location fix, the screen shows an alert
		// dialog at once.
		PublicUser verify = open(PublicUser.class, new Intent().putExtra("Id", "0")
				.putExtra("Json", "[]"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		// The dialog's positive button opens the system location settings.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !alert.isShowing());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(verify).getNextStartedActivity().getAction());

		// With the required fields empty, sending sets errors on name, age and address, shows no
		// toast and keeps the screen open.
		click(verify, R.id.sendreport_btn);
		assertNotNull(((EditText) verify.findViewById(R.id.public_name)).getError());
		assertNotNull(((EditText) verify.findViewById(R.id.public_age)).getError());
		assertNotNull(((EditText) verify.findViewById(R.id.public_address)).getError());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(!verify.isFinishing());

		type(verify, R.id.public_name, "Chaminda");
		type(verify, R.id.public_age, "34");
		type(verify, R.id.public_address, "8 Station Road");
		// With every http and https connection failing, sending reports the server as unreachable.
		offline(() -> {
			click(verify, R.id.sendreport_btn);
			waitForToast("Server not reachable");
		});
		// The reset keeps the next wait from being satisfied by the earlier toast.
		ShadowToast.reset();
		ReportTest.takePhoto(verify);
		// Here only port-21 connections fail, so the photo upload fails while web requests may
		// still go through; the screen still reports the server unreachable and stays open.
		connections(uri -> uri.getPort() == 21, () -> {
			click(verify, R.id.sendreport_btn);
			waitForToast("Server not reachable");
		});
		assertTrue(!verify.isFinishing());
	}

	/** Waits until the dashboard has listed its patients. */
	private static ListView loaded(Activity dashboard) throws Exception {
		ListView list = (ListView) dashboard.findViewById(R.id.listview);
		// The adapter stays null until the patient list arrives; waitUntil keeps the looper
		// running meanwhile and fails after 20 seconds.
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * The Robolectric shadow reports the resource id the drawable was inflated from, which is what
	 * the tests compare against R.drawable values.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.StatusImage)).getDrawable())
				.getCreatedFromResId();
	}

	/**
	 * Builds each adapter view anew, with no convertView, and returns the first index whose phi id
	 * text matches the given row, or -1 if none does.
	 */
	private static int position(ListView list, View row) {
		String id = ((TextView) row.findViewById(R.id.phiid)).getText().toString();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View other = list.getAdapter().getView(i, null, list);
			if (((TextView) other.findViewById(R.id.phiid)).getText().toString().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Grants fine location permission, enables the GPS provider, then pushes a fix stamped with
	 * the current time to listeners through the shadow location manager.
	 */
	static void setLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}
}
