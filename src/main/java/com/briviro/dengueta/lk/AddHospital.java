/*
 * Hosts a form that registers a patient under the logged-in hospital account and posts it to the
 * dengue web service. On creation it styles the action bar and fields and wires the buttons. It
 * then starts AsyncGND, which fetches the GN division names into arrList and attaches
 * MyArrayAdapter to the spinner. Pressing the add button validates every field and the spinner
 * selection, checks connectivity, and starts Async, which sends the form plus the stored user name
 * and opens the Hospital screen for each success entry in the reply. arrList is shared by both
 * tasks and the adapter, so a spinner position indexes straight into it.
 */
package com.briviro.dengueta.lk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.GlobalData;
import com.briviro.dengueta.lk.util.Webservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHospital extends Activity {
	/**
	 * Set twice in NavigationBar; the last value, the regular face, is the one MyArrayAdapter
	 * applies to spinner rows.
	 */
	Typeface custom_font;
	EditText patient_name;
	EditText patient_age;
	EditText patient_Type;
	EditText patient_address;
	Spinner userArea;
	Button patient_add;
	Button userArea_btn;
	GlobalData global;
	/**
	 * Reset at each add press and set by any failed check, so one press can flag several empty
	 * fields together.
	 */
	boolean error = false;
	Boolean isInternetPresent = false;
	ConnectionDetector cd;
	/**
	 * GN division names in reply order; spinner positions index this list both for display and for
	 * the value sent as gnd.
	 */
	ArrayList<String> arrList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_add_hospital);
		patient_name = (EditText) findViewById(R.id.patient_name);
		patient_age = (EditText) findViewById(R.id.patient_age);
		patient_Type = (EditText) findViewById(R.id.patient_Type);
		patient_address = (EditText) findViewById(R.id.patient_address);
		userArea = (Spinner) findViewById(R.id.userArea);
		patient_add = (Button) findViewById(R.id.patient_add);
		userArea_btn = (Button) findViewById(R.id.userArea_btn);
		global = GlobalData.getInstance();
		NavigationBar();
		AddPatient();
		// Runs after NavigationBar, so custom_font already holds the regular face when the adapter
		// draws rows.
		LoadSpinner();
	}

	private void LoadSpinner() {
		// AsyncGND only appends, so clearing first keeps names from an earlier load from appearing
		// twice.
		arrList.clear();
		new AsyncGND(this).execute();
	}

	private void AddPatient() {
		patient_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				error = false;
				if (patient_name.length() == 0) {
					patient_name.setError(Html
							.fromHtml("<font color='white'>Please Enter the Name </font>"));
					error = true;
				}
				if (patient_age.length() == 0) {
					patient_age.setError(Html
							.fromHtml("<font color='white'>Please Enter Age </font>"));
					error = true;
				}
				if (patient_address.length() == 0) {
					patient_address
							.setError(Html
									.fromHtml("<font color='white'>Please Enter the Address</font>"));
					error = true;
				}
				if (patient_Type.length() == 0) {
					patient_Type
							.setError(Html
									.fromHtml("<font color='white'>Please Enter the Type </font>"));
					error = true;
				}
				// empty when the GN division list did not load
				if (userArea.getSelectedItem() == null) {
					Toast.makeText(getApplicationContext(),
							"Please Select the Area", Toast.LENGTH_SHORT).show();
					error = true;
				}
				// The request is sent only when every check passed and a connection is reported;
				// otherwise only a toast or field errors are shown.
				if (!error) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
						new Async(AddHospital.this).execute();

					} else {
						Toast.makeText(getApplicationContext(),
								"No Internet Connection", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		
		userArea_btn.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// Opens the spinner's dropdown, so the separate button acts as the spinner's
				// trigger.
				userArea.performClick();
			}
		});
	}

	private void NavigationBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setCustomView(R.layout.activity_title);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		// The title TextView belongs to the custom action bar view set just above, so it can only
		// be found after setCustomView.
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Add Patients");
		Activity_Name.setTypeface(custom_font);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		patient_name.setTypeface(custom_font);
		patient_age.setTypeface(custom_font);
		patient_address.setTypeface(custom_font);
		patient_add.setTypeface(custom_font);
		patient_Type.setTypeface(custom_font);
	}

	/**
	 * Posts the new patient and reads the server's Patientresult array; jsonObj carries the raw
	 * reply from doInBackground to onPostExecute.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private String jsonObj;
		private ProgressDialog dialog;

		public Async(AddHospital activity) {
			context = activity;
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
			// Work happens only while the dialog is still up; if it was already dismissed the
			// reply is dropped with no message.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jObj = new JSONObject(jsonObj);
					String result = jObj.getString("Patientresult");
					JSONArray jarr = new JSONArray(result);
					// Each entry gets its own toast: a reply with one success entry shows the
					// success toast and opens Hospital once, while a non-success entry only shows
					// Patient not Added.
					for (int i = 0; i < jarr.length(); i++) {
						if (!jarr.getJSONObject(i).getString("result").equals("success")) {
							Toast.makeText(getApplicationContext(),
									"Patient not Added", Toast.LENGTH_SHORT).show();
							continue;
						}
						Toast.makeText(getApplicationContext(),
								"Patient Added Successfully", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent(getApplicationContext(),
								Hospital.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up,
								R.anim.slide_down);

					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String url = "https://webservice.example/dengue/web_services.php?";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("add_patient",
					"add_patient"));
			// hospital_name is the user name that Admin's login stored in GlobalData, so this
			// request depends on an earlier successful login.
			nameValuePairs.add(new BasicNameValuePair("hospital_name", global
					.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("patient_name",
					patient_name.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("age", patient_age
					.getText().toString()));
			// getSelectedItem returns the Integer position from MyArrayAdapter.getItem, so its
			// text parses back to the index; position 2 sends arrList.get(2), the third division
			// name.
			nameValuePairs
					.add(new BasicNameValuePair("gnd", arrList.get(Integer
							.valueOf(userArea.getSelectedItem().toString()))));
			nameValuePairs.add(new BasicNameValuePair("address",
					patient_address.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("place", patient_Type
					.getText().toString()));
			try {
				// A thrown exception leaves jsonObj null, which onPostExecute reports as Server
				// not reachable.
				jsonObj = Webservice.makeHttpConnection(url, nameValuePairs);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The Boolean result is ignored; onPostExecute decides from jsonObj alone.
			return null;
		}
	}

	/**
	 * Loads the GN division list and binds the spinner; until it succeeds the spinner has no
	 * adapter and no selection, which the add check catches.
	 */
	private class AsyncGND extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private String jsonObj;
		private ProgressDialog dialog;

		public AsyncGND(AddHospital activity) {
			context = activity;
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
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jObj = new JSONObject(jsonObj);
					String result = jObj.getString("getGndList");
					JSONArray jarr = new JSONArray(result);
					// Names are appended in reply order, so each spinner position matches the same
					// index here.
					for (int i = 0; i < jarr.length(); i++) {
						String gndName = jarr.getJSONObject(i).getString(
								"gndName");
						arrList.add(gndName);
					}
					// The adapter is built after the list is filled, so getCount reports the
					// loaded size.
					MyArrayAdapter ma = new MyArrayAdapter(AddHospital.this);
					userArea.setAdapter(ma);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String url = "http://webservice.example/dengue/web_services.php?";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("getGnd", "getGnd"));
			try {
				jsonObj = Webservice.makeHttpConnection(url, nameValuePairs);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * View holder stored in each row's tag so recycled rows skip findViewById.
	 */
	static class ListContent {
		TextView name;
	}

	/**
	 * Exposes arrList to the spinner; its items are positions rather than names, which the gnd
	 * value in Async relies on.
	 */
	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyArrayAdapter(AddHospital con) {
			mInflater = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the name; Async parses it back into an arrList
			// index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final ListContent holder;
			// A null convertView means there is no row to recycle, so one is inflated and its
			// holder attached; otherwise the cached holder is reused and only font and text are
			// reset.
			if (row == null) {
				row = mInflater.inflate(R.layout.my_spinner_style, null);
				holder = new ListContent();
				holder.name = (TextView) row.findViewById(R.id.textView1);
				row.setTag(holder);
			} else {
				holder = (ListContent) row.getTag();
			}
			holder.name.setTypeface(custom_font);
			holder.name.setText(arrList.get(position));
			return row;
		}
	}

}
