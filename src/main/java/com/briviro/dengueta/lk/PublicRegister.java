/*
 * Runs a sign-up screen for users with the role Public. A button checks the five input fields, and
 * when all are valid and a network is present, a background task posts them to a web service and
 * reads its JSON reply. onCreate must find the views before NavigationBar and CreateUser run,
 * since both use those fields. The inner task passes the reply string from doInBackground to
 * onPostExecute, which parses it on the UI thread. On a reported success the form is cleared and
 * the Admin screen opens.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class PublicRegister extends Activity {

	Typeface custom_font;
	EditText name,password,cpassword,email,phoneno;
	Button create_btn;
	// Internet Connection detector
	ConnectionDetector cd;
	Boolean isInternetPresent = false;
	/**
	 * Set by each click of the create button; any failed check sets it, so every failing field
	 * gets its error mark in one pass instead of stopping at the first.
	 */
	boolean error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the process-wide default handler, so uncaught exceptions on any thread without its
		// own handler go to ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_public_register);
		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		cpassword = (EditText)findViewById(R.id.cpassword);
		email = (EditText)findViewById(R.id.email);
		phoneno= (EditText)findViewById(R.id.phoneno);
		create_btn = (Button) findViewById(R.id.create_btn);
		NavigationBar();
		CreateUser();

	}


	private void CreateUser() {
		create_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// Reset first so the failures of an earlier attempt do not block this one.
				error = false;
				if (name.length() == 0) {
					name.setError(Html
							.fromHtml("<font color='white'>Please Enter the Name </font>"));
					error = true;
				}

				if (password.length() == 0) {
					password.setError(Html
							.fromHtml("<font color='white'>Please Enter the Password </font>"));
					error = true;
				}
				if(cpassword.length()==0){
					cpassword.setError(Html
							.fromHtml("<font color='white'>Please Enter the Conform Password</font>"));
					error = true;
				}
				// Also compared when both fields are empty; two empty strings are equal, so then
				// only the empty-field marks above apply.
				if(!(password.getText().toString().equals(cpassword.getText().toString()))){
					Toast.makeText(getApplicationContext(), "Please Check Password", Toast.LENGTH_SHORT).show();
					error = true;
				}
				
				if(email.length()==0){
					email.setError(Html
							.fromHtml("<font color='white'>Please Enter the Email </font>"));
					error = true;
				}else{
					String Email_value = email.getText().toString().trim();
					String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
					if (!(Email_value.matches(emailPattern))) {
						email.setError(Html
								.fromHtml("<font color='white'>Invalid email address </font>"));
						error = true;
					}		
				}
				// The phone number is only checked for being non-empty; any characters pass.
				if(phoneno.length()==0){
					phoneno.setError(Html
							.fromHtml("<font color='white'>Please Enter the Phone </font>"));
					error = true;	
				}
				

				
				// The connection check runs only after every field passes, with a new detector for
				// each attempt.
				if (error == false) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();
					// check for Internet status
					if (isInternetPresent) {
						new Async(PublicRegister.this).execute();

					} else {

						Toast.makeText(getApplicationContext(),
								"No Internet Connection", Toast.LENGTH_SHORT)
								.show();

					}
					
				}
			}
		});
	}
	
	
	/**
	 * Sends the registration request; the Boolean result is always null and unused, so jsonObj
	 * carries the reply from doInBackground to onPostExecute.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private String jsonObj;

		private Context context;

		public Async(PublicRegister ls) {
			context = ls;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading Please wait...");
			dialog.show();
			// Not cancellable, so the dialog stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The reply is handled only while the dialog still shows, so it is dismissed once.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(jsonObj);
					// The array arrives as a string value under loginresults, so it is parsed a
					// second time into a JSONArray.
					String res = jsonObject.getString("loginresults");
					JSONArray jarr = new JSONArray(res);
					for (int c = 0; c < jarr.length(); c++) {
						JSONObject jstorevalue = jarr.getJSONObject(c);
						String registerResult = jstorevalue.getString("result");
						// The service answers whether the user was created, or why not
						if (!registerResult.matches("(?i).*\\bsuccess.*")) {
							Toast.makeText(getApplicationContext(), registerResult, Toast.LENGTH_SHORT).show();
							continue;
						}
						Toast.makeText(getApplicationContext(), "Registered Successfully", Toast.LENGTH_SHORT).show();
						// On success the form is emptied before the Admin screen starts, so
						// returning here shows a blank form.
						name.setText("");
						password.setText("");
						cpassword.setText("");
						email.setText("");
						phoneno.setText("");
						Intent intent = new Intent(getApplicationContext(),
								Admin.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up,R.anim.slide_down);
							
									

					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Fixed values: insert_user names the action and role is always Public; both passwords
			// are sent as typed.
			nameValuePairs.add(new BasicNameValuePair("insert_user", "insert_user"));
			nameValuePairs.add(new BasicNameValuePair("role", "Public"));
			nameValuePairs.add(new BasicNameValuePair("username", name.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("phone", phoneno.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("email", email.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("c_password", cpassword.getText().toString()));
			
			try {

				// A failed request leaves jsonObj null, which onPostExecute reports as server not
				// reachable.
				jsonObj = Webservice
						.makeHttpConnection(
								"https://reports.example/dengue/web_services.php?",
								nameValuePairs);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			
			return null;

		}

	}


	/**
	 * Replaces the action bar with a custom title view, and must run after the fields are found
	 * because it sets their typeface. custom_font is reassigned: bold for the title, then regular
	 * for the form.
	 */
	private void NavigationBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(R.layout.activity_title);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Create New Public User");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		name.setTypeface(custom_font);
		password.setTypeface(custom_font);
		cpassword.setTypeface(custom_font);
		email.setTypeface(custom_font);
		phoneno.setTypeface(custom_font);
		create_btn.setTypeface(custom_font);
	}


	
}
