/*
 * Lets a user fill in a form to register an admin account and posts it to a web service, with the
 * area picker filled from the server according to the chosen role. onCreate binds the views, then
 * LoadSpiner wires the role spinner, NavigationBar sets the action bar and fonts, and CreateUser
 * attaches the button handlers. Choosing a role clears the shared arrList, seeds it with "Select",
 * and for three roles starts a task that appends names from the server and rebinds the area
 * spinner. On submit the form is checked field by field; Async sends the data only when every
 * check passes and a connection is present.
 */
package com.briviro.dengueta.lk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.Webservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creation a new user
 * Providing validation
 * Connection Detector 
 * 
 * Request parameters
 * 
 * insert_user=insert_user&role=&username=&email=&phone=&password=&c_password=&area=
 * 
 * Response::json format
 * loginresults
 *	[{"result":"..."}]
 *
 */

public class CreateUser extends Activity {
	EditText name, email, phoneno, password, cpassword;
	/**
	 * Set by each submit check that fails and reset at the start of every click, so any single
	 * failure blocks the request.
	 */
	boolean error = false;
	Button create_btn;
	Spinner userRole, userArea;
	Boolean isInternetPresent = false;
	ConnectionDetector cd;
	/**
	 * After NavigationBar runs this holds the regular face, and both spinner adapters apply it to
	 * each row they draw.
	 */
	Typeface custom_font;
	TextView text1;
	CheckedTextView dropdowntext;
	/**
	 * Buttons that open the matching spinner's dropdown through performClick.
	 */
	Button userRole_btn, userArea_btn;
	
	/**
	 * Visible only for roles that need an area; submit also uses its visibility to decide whether
	 * an area choice is required.
	 */
	FrameLayout areaLayout;
	
	/**
	 * Area names for the current role: after each role change, index 0 is "Select" and the fetch
	 * task appends server names after it. CustomAdapter draws from this list, and Async maps the
	 * selected area position back to a name through it.
	 */
	ArrayList<String> arrList = new ArrayList<String>();
	ArrayAdapter<String> dataAdapter, areaAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes the project's ExceptionHandler the process-wide default for uncaught exceptions
		// before any layout work.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_create_user);
		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		cpassword = (EditText) findViewById(R.id.cpassword);
		email = (EditText) findViewById(R.id.email);
		phoneno = (EditText) findViewById(R.id.phoneno);
		create_btn = (Button) findViewById(R.id.create_btn);
		userArea = (Spinner) findViewById(R.id.userArea);
		userRole = (Spinner) findViewById(R.id.userRole);
		text1 = (TextView) findViewById(R.id.text1);
		dropdowntext = (CheckedTextView) findViewById(R.id.dropdowntext);
		userRole_btn = (Button) findViewById(R.id.userRole_btn);
		userArea_btn = (Button) findViewById(R.id.userArea_btn);
		
		areaLayout = (FrameLayout) findViewById(R.id.areaLayout);

		// All views must be bound above before these helpers attach adapters, fonts and listeners
		// to them.
		LoadSpiner();
		NavigationBar();
		CreateUser();
	}

	/**
	 * Role labels indexed by spinner position. Index 0 is the prompt, so submit rejects position
	 * 0, and Async sends TYPE[position] as the role.
	 */
	private static final String[] TYPE = new String[] { "Select Admin Type",
			"Health Authority", "MOH Officer", "PHI", "Hospital" };

	/**
	 * Binds the role spinner to TYPE and, on each selection, resets the area list and starts the
	 * fetch that matches the role.
	 */
	private void LoadSpiner() {
		MyArrayAdapter ma = new MyArrayAdapter(CreateUser.this);
		userRole.setAdapter(ma);
		userRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Clearing discards names from the previous role, and "Select" becomes position 0,
				// which submit treats as no area chosen.
				arrList.clear();
				arrList.add("Select");
				// Example: position 2 gives "MOH Officer", which shows the area picker and starts
				// AsyncMOH.
				String RoleType = TYPE[position];
				if (RoleType.equals("Select Admin Type")) {
					areaLayout.setVisibility(View.GONE);
				} else if (RoleType.equals("Health Authority")) {
					areaLayout.setVisibility(View.GONE);
				} else if (RoleType.equals("MOH Officer")) {
					areaLayout.setVisibility(View.VISIBLE);
					new AsyncMOH(CreateUser.this).execute();
				} else if (RoleType.equals("PHI")) {
					areaLayout.setVisibility(View.VISIBLE);
					new AsyncPHI(CreateUser.this).execute();
				} else if (RoleType.equals("Hospital")) {
					areaLayout.setVisibility(View.VISIBLE);
					new AsyncGND(CreateUser.this).execute();
				}
				// Rebinds right away, so the area spinner shows only "Select" until a task's
				// onPostExecute appends names and rebinds again.
				CustomAdapter cusAdapter = new CustomAdapter(CreateUser.this);
				userArea.setAdapter(cusAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
	}

	/**
	 * Attaches the submit handler plus the two buttons that open the spinners.
	 */
	private void CreateUser() {
		create_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Every check below runs even after one fails, so all bad fields are flagged on a
				// single click.
				error = false;
				// the role adapter's items are positions; position 0 is "Select Admin Type"
				if(userRole.getSelectedItemPosition() == 0){
					Toast.makeText(getApplicationContext(), "Please Select your role", Toast.LENGTH_SHORT).show();
					error = true;
				}
				// ***************UserName***************//
				if (name.length() == 0) {
					name.setError(Html.fromHtml("<font color='white'>Please Enter the Name </font>"));
					error = true;
				}

				// ***************Password***************//
				if (password.length() == 0) {
					password.setError(Html.fromHtml("<font color='white'>Please Enter the Password </font>"));
					error = true;

				}
				// *************** Confirmation Password***************//
				if (cpassword.length() == 0) {
					cpassword.setError(Html.fromHtml("<font color='white'>Please Enter the Conform Password</font>"));
					error = true;
			
				}
				
				// When both fields are empty they match, and only the empty-field errors above
				// apply.
				if (!password.getText().toString().equals(
						cpassword.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"Please Check Password", Toast.LENGTH_SHORT).show();
					error = true;
				}

				// *************** Email Address***************//
				if (email.length() == 0) {
					email.setError(Html.fromHtml("<font color='white'>Please Enter the Email </font>"));
					error = true;
				} else {
					String Email_value = email.getText().toString().trim();
					String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
					if (!Email_value.matches(emailPattern)) {
						email.setError(Html.fromHtml("<font color='white'>Invalid email address </font>"));
						error = true;
					}

				}

				// *************** Area, for the roles that have one***************//
				if (areaLayout.getVisibility() == View.VISIBLE
						&& userArea.getSelectedItemPosition() == 0) {
					// Only roles with an area reach this, since areaLayout is visible just for
					// them; position 0 is the "Select" entry.
					Toast.makeText(getApplicationContext(), "Please Select the Area", Toast.LENGTH_SHORT).show();
					error = true;
				}

				// *************** Phone Number***************//
				if (phoneno.length() == 0) {
					phoneno.setError(Html.fromHtml("<font color='white'>Please Enter the Phone </font>"));
					error = true;
				
				}

				// The connection is checked only after validation passes; without one, nothing is
				// sent.
				if (!error) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
						new Async(CreateUser.this).execute();
					} else {
						Toast.makeText(getApplicationContext(),
								"No Internet Connection", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
		
		// Opens the spinner's dropdown as if the spinner itself were tapped.
		userRole_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userRole.performClick();			
			}
		});
		userArea_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userArea.performClick();			
			}
		});
		
	}

	/**
	 * Puts a custom title view in the action bar with the bold face, then leaves the regular face
	 * in custom_font for the form fields and the adapter rows.
	 */
	private void NavigationBar() {

		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setCustomView(R.layout.activity_title);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Create Admin User");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		name.setTypeface(custom_font);
		password.setTypeface(custom_font);
		cpassword.setTypeface(custom_font);
		email.setTypeface(custom_font);
		phoneno.setTypeface(custom_font);
		create_btn.setTypeface(custom_font);
		text1.setTypeface(custom_font);
		dropdowntext.setTypeface(custom_font);

	}

	/**
	 * Posts the form and shows each result message the server returns.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;

		/**
		 * The dialog is built with the activity as its context, so it belongs to this screen.
		 */
		public Async(CreateUser activity) {
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading Please wait...");
			dialog.show();
			// The dialog can't be cancelled, so the form stays blocked until onPostExecute
			// dismisses it.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// The response is handled only while the dialog still shows; if it was already
			// dismissed, the reply is ignored.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Expects {"loginresults": [{"result": ...}]}. getString returns the value as
					// text either way, and that text is parsed again as a JSONArray.
					JSONObject json = new JSONObject(jsonObj);
					String result = json.getString("loginresults");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject list = jarr.getJSONObject(i);
						String toast = list.getString("result");
						// Each result is toasted and the form cleared. Resetting the role to 0
						// changes the selection, which fires the role listener and hides the area
						// picker.
						Toast.makeText(getApplicationContext(),
								toast, Toast.LENGTH_SHORT).show();
						name.setText("");
						password.setText("");
						cpassword.setText("");
						email.setText("");
						phoneno.setText("");
						userRole.setSelection(0);
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Raw response text written by doInBackground and read in onPostExecute; it stays null
		 * when the request threw.
		 */
		private String jsonObj;

		/**
		 * Builds the form pairs and calls the service off the UI thread. It returns null, so the
		 * outcome reaches onPostExecute only through jsonObj.
		 */
		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("insert_user",
					"insert_user"));
			// The role adapter's getItem returns the position, so the selected item's text is its
			// index; e.g. "3" maps to TYPE[3], "PHI".
			nameValuePairs.add(new BasicNameValuePair("role", TYPE[Integer
					.valueOf(userRole.getSelectedItem().toString())]));
			nameValuePairs.add(new BasicNameValuePair("username", name
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("phone", phoneno
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("email", email.getText()
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("password", password
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("c_password", cpassword
					.getText().toString()));
			// Same mapping for the area: selected position n sends arrList.get(n). For roles
			// without an area the list holds only "Select", and that is what gets sent.
			nameValuePairs.add(new BasicNameValuePair("area", arrList
					.get(Integer.valueOf(userArea.getSelectedItem().toString()))));

			try {
				jsonObj = Webservice.makeHttpConnection("https://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				// A failure is only printed; jsonObj stays null and onPostExecute reports the
				// server as unreachable.
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Used for the Hospital role: fetches the getGnd list and appends each gndName to arrList
	 * after the "Select" entry.
	 */
	private class AsyncGND extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;

		public AsyncGND(CreateUser activity) {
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
					JSONObject json = new JSONObject(jsonObj);
					String result = json.getString("getGndList");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject list = jarr.getJSONObject(i);
						String gndName = list.getString("gndName");
						arrList.add(gndName);
					}
					// A fresh adapter makes the spinner pick up the names just appended.
					CustomAdapter cusAdapter = new CustomAdapter(CreateUser.this);
					userArea.setAdapter(cusAdapter);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		private String jsonObj;

		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request carries only this one flag pair.
			nameValuePairs.add(new BasicNameValuePair("getGnd", "getGnd"));
			try {
				jsonObj = Webservice.makeHttpConnection("http://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Used for the MOH Officer role: the same flow as AsyncGND, but it reads the MOH field of each
	 * getMohList entry.
	 */
	private class AsyncMOH extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;

		public AsyncMOH(CreateUser activity) {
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
					JSONObject json = new JSONObject(jsonObj);
					String result = json.getString("getMohList");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject list = jarr.getJSONObject(i);
						String MOH = list.getString("MOH");
						arrList.add(MOH);
					}
					CustomAdapter cusAdapter = new CustomAdapter(CreateUser.this);
					userArea.setAdapter(cusAdapter);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		private String jsonObj;

		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("getMoh", "getMoh"));
			try {
				jsonObj = Webservice.makeHttpConnection("http://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Used for the PHI role: the same flow, reading the PHI field of each getPhiList entry.
	 */
	private class AsyncPHI extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;

		public AsyncPHI(CreateUser activity) {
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
					JSONObject json = new JSONObject(jsonObj);
					String result = json.getString("getPhiList");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject list = jarr.getJSONObject(i);
						String PHI = list.getString("PHI");
						arrList.add(PHI);
					}
					CustomAdapter cusAdapter = new CustomAdapter(CreateUser.this);
					userArea.setAdapter(cusAdapter);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		private String jsonObj;

		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("getPhi", "getPhi"));
			try {
				jsonObj = Webservice.makeHttpConnection("http://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Holder kept in a row's tag, so recycled rows skip findViewById.
	 */
	static class ListContent {

		TextView name;
	}

	/**
	 * Area spinner adapter over the shared arrList. getItem returns the position itself, which
	 * Async parses back into an index.
	 */
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CustomAdapter(CreateUser con) {
			mInflater = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ListContent holder;

			// Inflates a row only when no recycled view is passed in; otherwise it reuses that
			// view's holder.
			if (v == null) {

				v = mInflater.inflate(R.layout.my_spinner_style, null);
				holder = new ListContent();

				holder.name = (TextView) v.findViewById(R.id.textView1);
				v.setTag(holder);

			} else {

				holder = (ListContent) v.getTag();
			}
			// custom_font is read when the row is drawn, so rows get the face NavigationBar last
			// stored.
			holder.name.setTypeface(custom_font);
			holder.name.setText(arrList.get(position));
			return v;
		}

	}

	/**
	 * Role spinner adapter over TYPE, using the same position-as-item scheme that Async relies on.
	 */
	private class MyArrayAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyArrayAdapter(CreateUser con) {
			mInflater = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			return TYPE.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ListContent holder;

			if (v == null) {

				v = mInflater.inflate(R.layout.my_spinner_style, null);
				holder = new ListContent();

				holder.name = (TextView) v.findViewById(R.id.textView1);
				v.setTag(holder);

			} else {

				holder = (ListContent) v.getTag();
			}
			holder.name.setTypeface(custom_font);
			holder.name.setText(TYPE[position]);
			return v;
		}

	}
}
