/*
 * Collects a patient report, optionally with a camera photo, sends it to a web service, then marks
 * the matching local row as done. onCreate reads the device location once, binds the views, wires
 * the handlers, prefills the form from the "Json" intent extra and opens the local database, in
 * that order because later steps use the views. A tap on the send button validates the form and
 * runs Async, which uploads any saved photo over FTP before posting the form fields. On a success
 * reply, Update sets the row's Status and closes the screen. The photo is passed from
 * onActivityResult to Async through file and bitmapStatus.
 */
package com.briviro.dengueta.lk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.DataBaseHelper;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.GPSTracker;
import com.briviro.dengueta.lk.util.Webservice;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicUser extends Activity {
	EditText public_name, public_age, public_address, public_area, public_type,public_notes;
	ImageView report_camera, report_camera1;
	Button sendreport_btn;
	/**
	 * Reset on each send tap; any failed field check sets it.
	 */
	boolean error = false;
	Typeface custom_font;
	ConnectionDetector cd;
	Boolean isInternetPresent = false;
	private int n = 1000;
	Random generator = new Random();
	GPSTracker gps;
	static final String FTP_HOST = "dengue-host.example";
	static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";
	/**
	 * Read once in onCreate; both stay 0.0 when location is unavailable, and the report then
	 * carries "0.0".
	 */
	double latitude, longitude;
	private static final int CAMERA_PIC_REQUEST = 1111;
	Bitmap photo;
	/**
	 * Sent as image_id; it is set to the uploaded file's name only after a successful upload,
	 * otherwise it keeps its earlier value, initially empty.
	 */
	String filename = "";
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 3;
	DataBaseHelper myDbHelper;
	String TAG = "SQLITE";
	/**
	 * The "Id" intent extra; it picks which JSON row prefills the form, is sent as phi_Id, and
	 * selects the row Update changes.
	 */
	String patientId = "";
	/**
	 * True while a saved photo waits to be sent; cleared when saving fails or after a successful
	 * report.
	 */
	boolean bitmapStatus;
	/**
	 * The JPEG written by onActivityResult and uploaded by doInBackground.
	 */
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler for uncaught exceptions on every thread, not
		// just for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_public_user);
		gps = new GPSTracker(PublicUser.this);
		// Location is sampled only here; a later fix does not change the values sent.
		if (gps.canGetLocation()) {

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

		} else {

			gps.showSettingsAlert();
		}

		// Must come first: NavigationBar, ButtonAction and fromIntent all dereference the view
		// fields this sets.
		fromXmlId();
		NavigationBar();
		ButtonAction();
		fromIntent();
		OpenDB();

	}

	private void OpenDB() {

	
		myDbHelper = new DataBaseHelper(this);

		try {

			myDbHelper.createDataBase();

		} catch (IOException ioe) {

			// A creation failure is rethrown as an unchecked Error, so onCreate does not carry on
			// without a database.
			throw new Error("Unable to create database");

		}

		try {

			myDbHelper.openDataBase();
		} catch (SQLException sqle) {

			// An open failure is only logged, and onCreate continues.
			sqle.printStackTrace();

		}

	
	}

	private void fromIntent() {

		patientId = getIntent().getStringExtra("Id");
		String Json = getIntent().getStringExtra("Json");
		try {
			// The extra must be a JSON array of rows; a parse failure or a row missing a key lands
			// in the catch and shows a toast, and fields already filled keep their text.
			JSONArray jarr = new JSONArray(Json);

			for (int i = 0; i < jarr.length(); i++) {

				// Only rows whose result is "success" and whose Patient_id equals the Id extra
				// fill the form; with several matches the last one wins, with none the form stays
				// empty.
				if ((jarr.getJSONObject(i).getString("result")).equals("success")) {
					String Patient_id = jarr.getJSONObject(i).getString("Patient_id");
					if (Patient_id.equals(patientId)) {
						public_name.setText(jarr.getJSONObject(i).getString("patient_name"));
						public_age.setText(jarr.getJSONObject(i).getString("age"));
						public_area.setText(jarr.getJSONObject(i).getString("GND"));
						public_address.setText(jarr.getJSONObject(i).getString("address"));
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Invalid response from Server",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void ButtonAction() {

		sendreport_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				error = false;

				// Each check runs on its own rather than as else-if, so every empty required field
				// shows its error in one tap; area, type and notes are not checked.
				if (public_name.length() == 0) {

					public_name.setError(Html.fromHtml("<font color='white'>Please Enter the Name </font>"));
					error = true;

				}

				if (public_age.length() == 0) {

					public_age.setError(Html.fromHtml("<font color='white'>Please Enter the Age </font>"));
					error = true;

				}

				if (public_address.length() == 0) {

					public_address.setError(Html.fromHtml("<font color='white'>Please Enter the Address</font>"));
					error = true;

				}

				if (!error) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();

					// Without a connection the tap does nothing and shows no message.
					if (isInternetPresent) {
						new Async(PublicUser.this).execute();
					}
				}
			}
		});

		report_camera1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// ACTION_IMAGE_CAPTURE without an output URI returns only a small thumbnail in the
				// "data" extra, which onActivityResult reads.
				startActivityForResult(intent, CAMERA_PIC_REQUEST);
			}
		});

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// a cancelled capture returns no data
		if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {

			Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
			// The enlarged copy is only displayed; the file written below comes from the original
			// thumbnail.
			Bitmap resized = LoadAndResizeBitmap(thumbnail);
			report_camera.setImageBitmap(resized);
			report_camera.setVisibility(View.VISIBLE);
			report_camera1.setVisibility(View.GONE);

			// CONVERT BITMAP TO BYTESTREAM
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
			// The timestamp plus a random UUID keeps two captures in the same second from
			// overwriting each other.
			String fileName = "Image_" + timeStamp + "_" + UUID.randomUUID() + ".jpg";
			 file = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
			// Set before the write so the catch can undo it; a new capture replaces the file
			// reference, and the older file stays on storage.
			bitmapStatus = true;
			try {
				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					// finally closes the stream even when write throws, and the IOException still
					// reaches the outer catch.
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// not saved: no photo to send, take it again
				bitmapStatus = false;
				report_camera.setVisibility(View.GONE);
				report_camera1.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), "Photo not saved", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Scales so the longer side becomes 960 pixels, keeping the aspect ratio with integer
	 * division: 1280x720 gives 960x540, 160x120 is enlarged to 960x720, and a square or portrait
	 * image takes the else branch, so 120x160 gives 720x960. Passing false as the filter flag
	 * means no bilinear filtering.
	 */
	public static Bitmap LoadAndResizeBitmap(Bitmap myBitmap) {

		int outHeight;
		int outWidth;

		int inWidth = myBitmap.getWidth();

		int inHeight = myBitmap.getHeight();

		int my_target_width = 960;
		int my_target_height = 960;

		if (inWidth > inHeight) {

			outWidth = my_target_width;

			outHeight = (inHeight * my_target_width) / inWidth;

		} else {

			outHeight = my_target_height;

			outWidth = (inWidth * my_target_height) / inHeight;

		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, outWidth, outHeight, false);

		return resizedBitmap;

	}

	private void fromXmlId() {

		public_name = (EditText) findViewById(R.id.public_name);
		public_age = (EditText) findViewById(R.id.public_age);
		public_address = (EditText) findViewById(R.id.public_address);
		public_area = (EditText) findViewById(R.id.public_area);
		public_type = (EditText) findViewById(R.id.public_type);
		sendreport_btn = (Button) findViewById(R.id.sendreport_btn);
		public_notes = (EditText) findViewById(R.id.public_notes);
		report_camera = (ImageView) findViewById(R.id.camera);
		report_camera1 = (ImageView) findViewById(R.id.report_camera1);
	}

	private void NavigationBar() {

		// getActionBar returns null when the theme has no action bar; the calls below need one.
		ActionBar bar = getActionBar();

		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setCustomView(R.layout.activity_title);
		// custom_font is reused: bold for the title, then reassigned to regular for the button and
		// fields.
		custom_font = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Bold.ttf");

		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Send Report");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
		sendreport_btn.setTypeface(custom_font);
		public_name.setTypeface(custom_font);
		public_age.setTypeface(custom_font);
		public_address.setTypeface(custom_font);
		public_type.setTypeface(custom_font);
		public_area.setTypeface(custom_font);
		public_notes.setTypeface(custom_font);
		// With no key listener the area field cannot be typed into; its text comes only from
		// fromIntent.
		public_area.setKeyListener(null);
	}

	/**
	 * Sends the report off the main thread; onPostExecute judges the outcome from jsonObj, not
	 * from the returned value.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {

		private Context context;
		private ProgressDialog dialog;
		/**
		 * Raw server reply; stays null when the photo upload or the request fails.
		 */
		private String jsonObj;

		public Async(PublicUser ls) {
			context = ls;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {

			dialog.setMessage("Loading Please wait...");
			dialog.show();
			// Not cancellable, so the user cannot dismiss the wait while the upload and request
			// run.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The reply is handled only while the dialog is still shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed, or the photo did not upload
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					
					// The reply is an object whose "verifyPatient" value is itself JSON array
					// text; each row with result "success" counts as a sent report.
					JSONObject obj = new JSONObject(jsonObj);
					String result = obj.getString("verifyPatient");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						if ((jarr.getJSONObject(i).getString("result")).equals("success")) {
							
							Toast.makeText(getApplicationContext(), "Reported Sucessfully", Toast.LENGTH_SHORT).show();
							// Update also calls finish, so the screen closes after this toast; the
							// lines that follow still run on the finishing activity.
							Update();
							bitmapStatus = false;
							report_camera.setVisibility(View.GONE);
							report_camera1.setVisibility(View.VISIBLE);
						}

					}

				} catch (JSONException e) {

					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {

			// The photo goes first, so a failed upload stops the form from being posted.
			if (bitmapStatus) {
				if (!uploadFile(file)) {
					return null;
				}
				filename = file.getName();
			}

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("verifyPatient", "verifyPatient"));
			nameValuePairs.add(new BasicNameValuePair("phi_Id", patientId));
			nameValuePairs.add(new BasicNameValuePair("patientName", public_name.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("age", public_age.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("address", public_address.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("gnd", public_area.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("typeData", public_type.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("comments", public_notes.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("image_id", filename));
			nameValuePairs.add(new BasicNameValuePair("latdi", String.valueOf(latitude)));
			nameValuePairs.add(new BasicNameValuePair("landi", String.valueOf(longitude)));

			try {

				// Any exception is logged and leaves jsonObj null.
				jsonObj = Webservice.makeHttpConnection("https://dengue-host.example/dengue/web_services.php?", nameValuePairs);
				

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	private void Update() {

		SQLiteDatabase db = myDbHelper.getReadableDatabase();
		// rawQuery returns a Cursor that runs its statement lazily; moving it to position 0 makes
		// the UPDATE execute before close. The Id is bound as an argument, not pasted into the
		// SQL.
		Cursor curupdate = db.rawQuery("UPDATE phi SET Status = 'Tick' where phiId = ?;", new String[] { String.valueOf(patientId) });
		curupdate.moveToPosition(0);
		curupdate.close();
		finish();
	}

	/**
	 * Returns true only when connect, login, type, directory change and upload all succeed; on any
	 * exception it logs, tries to disconnect, and returns false.
	 */
	private boolean uploadFile(File file) {
		FTPClient client = new FTPClient();

		try {
			client.connect(FTP_HOST, 21);
			client.login(FTP_USER, FTP_PASS);
			// Binary mode sends the JPEG bytes unchanged.
			client.setType(FTPClient.TYPE_BINARY);
			client.changeDirectory("public_html/dengue/upload/patient/");

			client.upload(file, new MyTransferListener());
			// disconnect(true) sends QUIT to the server before closing the connection.
			client.disconnect(true);
			return true;
		}

		catch (Exception e) {
			e.printStackTrace();

			try {
				client.disconnect(true);
			} catch (Exception e2) {
				e2.printStackTrace();

			}
			return false;
		}
	}

	/**
	 * Only logs transfer events to standard output; the upload call blocks until the transfer ends
	 * either way.
	 */
	public class MyTransferListener implements FTPDataTransferListener {

		public void started() {

			System.out.println(" Upload Started ...");
		}

		public void transferred(int length) {

			// length is the byte count of the latest chunk, not a running total.
			System.out.println(" transferred ..." + length);
		}

		public void completed() {

			System.out.println(" completed ...");
		}

		public void aborted() {

			System.out.println(" aborted ...");
		}

		public void failed() {

			System.out.println(" failed ...");
		}

	}

}
