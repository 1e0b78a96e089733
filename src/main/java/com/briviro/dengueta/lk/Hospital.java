/*
 * Lists patient reports pulled from the dengue web service and reloads them every time the screen
 * resumes with a connection. onResume checks connectivity through ConnectionDetector, then starts
 * an AsyncTask. That task posts a "view_patient" request and turns each successful JSON entry into
 * a Patient. A fresh MyAdapter built from those Patients replaces the ListView's adapter. The
 * action bar offers logout and a link to AddHospital. Back is redirected to the same logout
 * confirmation dialog.
 */
package com.briviro.dengueta.lk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.MyAdapter;
import com.briviro.dengueta.lk.util.Patient;
import com.briviro.dengueta.lk.util.Webservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hospital extends Activity {

	MyAdapter adapter;  
	ListView   listView; 
	Typeface custom_font;
	ConnectionDetector cd;
	/**
	 * Refreshed on every onResume, so it reflects connectivity at the most recent resume only.
	 */
	Boolean isInternetPresent = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the process-wide default handler, so it applies to any thread without its own
		// handler, not just this activity.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				this));
		setContentView(R.layout.activity_hospital);
		cd = new ConnectionDetector(getApplicationContext());
		listView = (ListView) findViewById(R.id.listview);
		NavigationBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check and fetch run on every resume, so returning from AddHospital reloads the list.
		isInternetPresent = cd.isConnectingToInternet();

		if (isInternetPresent) {
			new Async(Hospital.this).execute();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hospital, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.action_logout:
			Logout();
			break;

		case R.id.action_settings:
			// The settings item opens AddHospital instead of a settings screen.
			Intent intent = new Intent(getApplicationContext(), AddHospital.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/***********************************************************************************************************
	 * 
	 * In this Activity a list of savedPatients Report List View is Displayed and
	 * The tasks are done in backGround Mode called web service
	 * 
	 * **********************************************************************************************************
	 * */

	private class Async extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private Context context;
		private String jsonObj;

		/**
		 * The progress dialog is bound to this activity's context so it can be shown over it.
		 */
		public Async(Hospital ls) {
			context = ls;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading Please wait...");
			dialog.show();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Nothing is updated if the progress dialog has already gone.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
				
					JSONObject jsonResponse = new JSONObject(jsonObj);
					// The patient array arrives under this key; getString also yields the JSON
					// text if it is a nested array.
					String postreports = jsonResponse.getString("AllPatientresult");
							
					ArrayList<Patient> items = new ArrayList<Patient>();
				
					JSONArray jarr = new JSONArray(postreports);
					for (int i = 0; i < jarr.length(); i++) {

						String Result = jarr.getJSONObject(i).getString(
								"result");
						
						// Lowercase "success" here, exact match; other entries are skipped without
						// error.
						if (Result.equals("success")) {
							String Patient_id = jarr.getJSONObject(i).getString(
									"Patient_id");
							String patient_name = jarr.getJSONObject(i)
									.getString("patient_name");
							String hospital_name = jarr.getJSONObject(i)
									.getString("hospital_name");
							String age = jarr.getJSONObject(i)
									.getString("age");
							String gnd = jarr.getJSONObject(i)
									.getString("GND");
							String address = jarr.getJSONObject(i).getString(
									"address");
							 // Although unused, reading "place" means an entry without that key
							 // throws JSONException and aborts the whole list.
							 @SuppressWarnings("unused")
							String placeId = jarr.getJSONObject(i).getString(
							 "place"); 

						// The Patient constructor takes age, GND and address before the hospital
						// name, an order different from the one the fields are read in.
						items.add(new Patient(Patient_id,patient_name,age,gnd,address,hospital_name));
							

						}

					}
					// Each load builds a new adapter and replaces the previous one, so the list
					// always shows only the latest response.
					MyAdapter adapter = new MyAdapter(Hospital.this, items);
					listView.setAdapter(adapter);
				
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Asks the endpoint for the full patient list.
			nameValuePairs.add(new BasicNameValuePair("view_patient",
					"all_list"));

			try {
				jsonObj = Webservice.makeHttpConnection(
						"https://dengue-service.example/dengue/web_services.php?", nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Installs the custom title view with "Patient List" in the bold face. It then leaves
	 * custom_font holding the regular face for later widgets.
	 */
	private void NavigationBar() {

		ActionBar bar = getActionBar();

		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);

		bar.setCustomView(R.layout.activity_title);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Patient List");
		Activity_Name.setTypeface(custom_font);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pre-Eclair platforms do not call onBackPressed themselves, so the first Back press is
		// forwarded manually.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d("CDA", "onKeyDown Called");
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back always shows the logout confirmation instead of closing the screen.
		Logout();
	}

	/**
	 * Yes dismisses the dialog and opens Admin with a slide animation without finishing this
	 * activity; No only dismisses it.
	 */
	private void Logout() {
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");

		final Dialog MyDialog = new Dialog(this);
		MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyDialog.setContentView(R.layout.dialog_pin);
		MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MyDialog.show();
		Button Yes = (Button) MyDialog.findViewById(R.id.btn_yes);
		Button No = (Button) MyDialog.findViewById(R.id.btn_no);
		TextView text = (TextView) MyDialog.findViewById(R.id.text);

		Yes.setTypeface(custom_font);
		No.setTypeface(custom_font);
		text.setTypeface(custom_font);

		Yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog.dismiss();
				Intent intent = new Intent(Hospital.this, Admin.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);

			}

		});

		No.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog.dismiss();
			}

		});

	}

}
