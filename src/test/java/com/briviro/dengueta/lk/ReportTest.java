/*
 * Tests public breeding-site reports, the health authority's views of them, the heat map, and the
 * CSV report downloads. Reports are sent from PublicReport after logging in as a Public user;
 * takePhoto answers the camera intent with a 64 by 48 bitmap and is also used by DashboardTest.
 * Results are checked by querying the service directly or by reading uploaded files. Downloads
 * need BroadcastService, which runService builds by hand from the intent the screen started;
 * downloaded then waits for the CSV file and the end signals.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.AdminUsersTest.row;
import static com.briviro.dengueta.lk.AdminUsersTest.text;
import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.toolbox.NetworkImageView;
import com.briviro.dengueta.lk.util.PreferenceConnector;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Public reports, viewing them, the heat map, and report downloads. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Test
	public void publicUserReportsABreedingSiteWithAPhoto() throws Exception {
		String name = unique("citizen");
		createUser(name, "Public", "");
		PublicReport report = (PublicReport) login(name, "secret1");
		// Login carries the user name into the report's name field.
		assertEquals(name, ((EditText) report.findViewById(R.id.report_name)).getText().toString());
		Spinner area = (Spinner) report.findViewById(R.id.userArea);
		waitUntil(() -> area.getAdapter() != null);
		// The third area entry is expected to be stored as the place Narahenpita.
		area.setSelection(2);
		type(report, R.id.report_comment, "Water in old tyres");
		takePhoto(report);
		click(report, R.id.sendreport_btn);
		waitForToast("Reported Sucessfully");
		// After sending, the camera button stays visible and the comment is cleared, ready for
		// another report.
		assertEquals(View.VISIBLE, report.findViewById(R.id.report_camera1).getVisibility());
		assertEquals("", ((EditText) report.findViewById(R.id.report_comment)).getText().toString());

		// The photo kept in the screen's file field must reach the public upload folder unchanged.
		File uploaded = new File(System.getProperty("stand.in.home"),
				"ftp/public_html/dengue/upload/public/" + report.file.getName());
		assertArrayEquals(Files.readAllBytes(report.file.toPath()),
				Files.readAllBytes(uploaded.toPath()));
		// The newest issue is expected last in the getMohList array, with its image name relative
		// to the upload folder.
		JSONArray issues = new JSONObject(request("getPublicIssue", "getPublicIssue"))
				.getJSONArray("getMohList");
		JSONObject last = issues.getJSONObject(issues.length() - 1);
		assertEquals(name, last.getString("publicName"));
		assertEquals("Narahenpita", last.getString("place"));
		assertEquals("upload/public/" + report.file.getName(), last.getString("imageName"));
	}

	@Test
	public void reportNeedsAPhotoAndItsFields() {
		PublicReport report = open(PublicReport.class);
		type(report, R.id.report_name, "");
		type(report, R.id.report_date, "");
		// With no photo and empty name and date, sending shows the photo toast and flags both
		// fields.
		click(report, R.id.sendreport_btn);
		assertEquals("Take a Photo and send Report", ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) report.findViewById(R.id.report_name)).getError());
		assertNotNull(((EditText) report.findViewById(R.id.report_date)).getError());
	}

	@Test
	public void reportIsNotSentWithoutItsPhotoOrTheService() throws Exception {
		// Offline, the area list never loads, so even a report with a photo is refused for a
		// missing area.
		offline(() -> {
			PublicReport report = open(PublicReport.class);
			waitForToast("Server not reachable");
			type(report, R.id.report_name, "Lal");
			takePhoto(report);
			click(report, R.id.sendreport_btn);
			assertEquals("Please Select the Area", ShadowToast.getTextOfLatestToast());
		});
		PublicReport report = open(PublicReport.class);
		waitUntil(() -> ((Spinner) report.findViewById(R.id.userArea)).getAdapter() != null);
		type(report, R.id.report_name, "Lal");
		String comment = unique("Flooded drain ");
		type(report, R.id.report_comment, comment);
		takePhoto(report);
		// Only the port-21 photo upload fails here; the issue check below shows no record is
		// stored when the upload fails.
		connections(uri -> uri.getPort() == 21, () -> {
			click(report, R.id.sendreport_btn);
			waitForToast("Server not reachable");
		});
		assertFalse(request("getPublicIssue", "getPublicIssue").contains(comment));
		ShadowToast.reset();
		offline(() -> {
			click(report, R.id.sendreport_btn);
			waitForToast("Server not reachable");
		});

		// Pointing external storage at a sibling folder named gone makes the retaken photo
		// unusable, and sending asks for a photo again.
		ShadowEnvironment.setExternalStorageDirectory(report.file.toPath().resolveSibling("gone"));
		takePhoto(report);
		click(report, R.id.sendreport_btn);
		assertEquals("Take a Photo and send Report", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void healthAuthoritySeesPublicReportsWithTheirPhotos() throws Exception {
		String citizen = unique("citizen");
		createUser(citizen, "Public", "");
		PublicReport report = (PublicReport) login(citizen, "secret1");
		Spinner area = (Spinner) report.findViewById(R.id.userArea);
		waitUntil(() -> area.getAdapter() != null);
		String comment = unique("Blocked drain ");
		type(report, R.id.report_comment, comment);
		takePhoto(report);
		click(report, R.id.sendreport_btn);
		waitForToast("Reported Sucessfully");

		// An authority login opens the heat map screen, whose public menu item lists public
		// reports.
		Activity map = login(authority(), "secret1");
		shadowOf(map).clickMenuItem(R.id.ic_action_public);
		ListView list = (ListView) follow(shadowOf(map).getNextStartedActivity())
				.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		View row = row(list, comment);
		assertEquals(citizen, text(row, R.id.textPostedby));
		NetworkImageView thumbnail = (NetworkImageView) row.findViewById(R.id.thumbnail);
		assertEquals("http://reports.example/dengue/upload/public/" + report.file.getName(),
				thumbnail.getImageURL());
		// Measuring at 480 pixels wide and laying out the row triggers the NetworkImageView load,
		// which Volley starts during layout.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		waitUntil(() -> thumbnail.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		// The shown bitmap has the 64 by 48 size that takePhoto supplied.
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
	}

	@Test
	public void heatMapShowsTheVerifiedPositions() throws Exception {
		// Verifying patient id 1 directly records a position that the heat map must include.
		request("verifyPatient", "verifyPatient", "phi_Id", "1", "latdi", "7.2906", "landi",
				"80.6337");
		HeatMap map = (HeatMap) login(authority(), "secret1");
		// The map and its heat overlay arrive asynchronously, so both are awaited.
		waitUntil(() -> map.getMap() != null && !map.getMap().overlays.isEmpty());
		GoogleMap googleMap = map.getMap();
		// The screen is expected to open on a fixed camera target and zoom 7.
		assertEquals(7.610830, googleMap.camera.target.latitude, 1e-9);
		assertEquals(7f, googleMap.camera.zoom, 0f);
		HeatmapTileProvider heat = (HeatmapTileProvider) googleMap.overlays.get(0).tileProvider;
		assertTrue(heat.data.stream().anyMatch(p -> p.latitude == 7.2906 && p.longitude == 80.6337));
	}

	@Test
	public void heatMapDownloadsTheChosenReport() throws Exception {
		String patient = unique("Saman");
		addPatient("Base Hospital", patient, "Narahenpita");
		HeatMap map = (HeatMap) login(authority(), "secret1");
		// The screen started the download service when it opened; it must be running before a
		// report is chosen.
		runService();
		shadowOf(map).clickMenuItem(R.id.action_download);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// The first choice writes Dengue_Report_0.csv, which must list the new, unverified
		// patient.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
		assertTrue(downloaded("0").contains(patient));

		// Once the patient is verified, the second choice's file must list it too.
		request("verifyPatient", "verifyPatient", "phi_Id", patientId(patient), "latdi", "6.9",
				"landi", "79.9");
		shadowOf(map).clickMenuItem(R.id.action_download);
		choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		assertTrue(downloaded("1").contains(patient));
	}

	/**
	 * Lists every patient and returns the id of the first exact name match, or null if none
	 * matches; unique names make that match the only one.
	 */
	private static String patientId(String name) throws Exception {
		JSONArray patients = new JSONObject(request("view_patient", "all_list"))
				.getJSONArray("AllPatientresult");
		for (int i = 0; i < patients.length(); i++) {
			if (patients.getJSONObject(i).getString("patient_name").equals(name)) {
				return patients.getJSONObject(i).getString("Patient_id");
			}
		}
		return null;
	}

	@Test
	public void mohDownloadIsLimitedToTheOfficersArea() throws Exception {
		String inArea = unique("Kusum");
		String outside = unique("Piyal");
		addPatient("Base Hospital", inArea, "Pannipitiya");
		addPatient("Base Hospital", outside, "Narahenpita");
		String officer = unique("officer");
		createUser(officer, "MOH Officer", "Maharagama MOH");
		Activity moh = login(officer, "secret1");
		runService();
		click(moh, R.id.ic_action_download);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		// On the MOH screen the first choice writes Dengue_Report_3.csv, holding the Pannipitiya
		// patient but not the Narahenpita one.
		String report = downloaded("3");
		assertTrue(report.contains(inArea));
		assertFalse(report.contains(outside));
	}

	@Test
	public void viewReportDownloadsThePublicReports() throws Exception {
		// A public report posted straight to the service must appear in the ViewReport download,
		// file 5.
		request("public_upload", "upload_data", "username", "Lal", "place", "Pannipitiya",
				"image_id", "x.jpg", "comment", "Coconut shells");
		ViewReport view = open(ViewReport.class);
		runService();
		shadowOf(view).clickMenuItem(R.id.action_download);
		assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
		assertTrue(downloaded("5").contains("Coconut shells"));
	}

	/**
	 * Creates a Health Authority user with no area and returns its name.
	 */
	private static String authority() throws Exception {
		String name = unique("authority");
		createUser(name, "Health Authority", "");
		return name;
	}

	/**
	 * Clicks the camera button, checks that an image capture intent was started, then returns a 64
	 * by 48 bitmap in the data extra as that activity's result.
	 */
	static void takePhoto(Activity screen) {
		screen.findViewById(R.id.report_camera1).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
	}

	/** Creates the BroadcastService that the screen started, as the system would. */
	private static void runService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BroadcastService.class.getName(), started.getComponent().getClassName());
		// Uses flags 0 and start id 1, as for a first start.
		Robolectric.buildService(BroadcastService.class, started).create().startCommand(0, 1);
	}

	/** Waits for the service to fetch the report into Downloads; returns its text. */
	private static String downloaded(String report) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "Dengue_Report_" + report + ".csv");
		// The file's presence alone is not enough; the tempURL preference must also read empty,
		// which is expected once the download ends.
		waitUntil(() -> file.exists()
				&& "".equals(PreferenceConnector.readString(app, "tempURL", null)));
		// The service must also have broadcast BROADCAST_ACTION to the screen.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> BroadcastService.BROADCAST_ACTION.equals(i.getAction())));
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
