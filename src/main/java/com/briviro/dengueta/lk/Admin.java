/*
 * Signs a user in against the dengue web service and routes them to a screen chosen by their role.
 * The login button checks that both fields are filled and that a connection exists, then starts
 * Async, which posts the credentials and parses the user_login_status array. For a success entry,
 * the returned id, role, name, phone, email and area are stored in GlobalData for later screens
 * before the matching activity starts. Back on this screen sends the user to the home screen and
 * ends the process.
 */
package com.briviro.dengueta.lk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

public class Admin extends Activity {
	/**
	 * Reset at each login press; either empty field sets it, so both errors can show together.
	 */
	boolean error = false;
	EditText userName;
	EditText passWord;
	Button login_btn;
	TextView forgotpassword;
	Typeface custom_font;
	TextView newuser,clickhere;
	GlobalData global;
	Boolean isInternetPresent = false;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		// Window features must be requested before setContentView, which is why this precedes the
		// layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_admin);
		userName = (EditText) findViewById(R.id.username);
		passWord = (EditText) findViewById(R.id.password);
		login_btn = (Button) findViewById(R.id.login_btn);
		forgotpassword = (TextView) findViewById(R.id.forgotpassword);
		newuser = (TextView) findViewById(R.id.newuser);
		clickhere= (TextView) findViewById(R.id.clickhere);
		global = GlobalData.getInstance();
		ActionBar();
		Login();
	}

	private void ActionBar() {

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		userName.setTypeface(custom_font);
		passWord.setTypeface(custom_font);
		login_btn.setTypeface(custom_font);
		forgotpassword.setTypeface(custom_font);
		newuser.setTypeface(custom_font);
		clickhere.setTypeface(custom_font);

	}

	private void Login() {
		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				error = false;
				if (userName.length() == 0) {

					userName.setError(Html
							.fromHtml("<font color='white'>Please Enter your Username</font>"));
					error = true;
				}
				if (passWord.length() == 0) {
					passWord.setError(Html
							.fromHtml("<font color='white'>Please Enter the Password </font>"));
					error = true;
				}
				// The request goes out only with both fields filled and a connection reported;
				// otherwise a toast explains why.
				if (!error) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
						new Async(Admin.this).execute();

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
	 * Takes a View so it can serve as a click handler; it opens the password recovery screen.
	 */
	public void ForGot(View v) {

		Intent i = new Intent(getApplicationContext(), Forgotpassword.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

	}

	public void NewUser(View v) {
		Intent i = new Intent(getApplicationContext(), PublicRegister.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * Sends the login request; jsonObj hands the raw reply from the background step to
	 * onPostExecute, which parses it on the UI thread.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private String jsonObj;
		private ProgressDialog dialog;

		public Async(Admin activity) {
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
			// Acts only while the dialog is showing; a reply arriving after it closed is dropped
			// silently.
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
					String result = jObj.getString("user_login_status");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						String UserStatus = jarr.getJSONObject(i).getString(
								"result");
						// Any result other than success shows the credentials toast for that
						// entry.
						if (UserStatus.equals("success")) {

							String User_id = jarr.getJSONObject(i).getString(
									"User_id");
							// These values stay in GlobalData after this screen; AddHospital, for
							// one, sends the stored user name as hospital_name.
							global.setUserId(User_id);

							String Role = jarr.getJSONObject(i).getString(
									"Role");
							global.setRole(Role);

							String User_name = jarr.getJSONObject(i)
									.getString("User_name");
							global.setUserName(User_name);

							String Phone = jarr.getJSONObject(i).getString(
									"Phone");
							global.setPhone(Phone);

							String Email = jarr.getJSONObject(i).getString(
									"Email");
							global.setEmail(Email);

							String Area = jarr.getJSONObject(i).getString(
									"Area");
							global.setArea(Area);

							// Only the six role names below open a screen; any other role still
							// stores the user data but opens nothing.
							if (Role.equals("PHI")) {
								Intent intent = new Intent(
										getApplicationContext(),
										PHIDashboard.class);
								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);
							} else if (Role.equals("Health Authority")) {
								Intent intent = new Intent(
										getApplicationContext(), HeatMap.class);

								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);

							} else if (Role.equals("MOH Officer")) {
								Intent intent = new Intent(
										getApplicationContext(),
										MOHDashboard.class);
								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);
							} else if (Role.equals("Hospital")) {
								Intent intent = new Intent(
										getApplicationContext(), Hospital.class);
								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);
							} else if (Role.equals("Public")) {
								Intent intent = new Intent(
										getApplicationContext(),
										PublicReport.class);
								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);
							}else if (Role.equals("Admin")) {
								Intent intent = new Intent(
										getApplicationContext(),
										AdminView.class);
								startActivity(intent);
								overridePendingTransition(R.anim.zoom_enter,
										R.anim.zoom_exit);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"Incorrect Username & password",
									Toast.LENGTH_SHORT).show();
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
			String url = "https://webservice.example/dengue/web_services.php?";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_login","user_login"));
			nameValuePairs
					.add(new BasicNameValuePair("user_name", userName.getText()
							.toString()));
			nameValuePairs.add(new BasicNameValuePair("password", passWord
					.getText().toString()));
			try {
				// An exception leaves jsonObj null, which onPostExecute reports as Server not
				// reachable; the returned Boolean is ignored.
				jsonObj = Webservice.makeHttpConnection(url, nameValuePairs);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is a string, so it is parsed; below Eclair the framework does not call
		// onBackPressed, so the first back press is routed there by hand and key repeats are
		// ignored.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d("CDA", "onKeyDown Called");
			onBackPressed();
		}
		// super still runs for every key, keeping the default key handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Return to OS
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Starting the home activity in a new task brings the launcher to the front before this
		// activity finishes.
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
		// Killing the process clears everything held in memory, including what login stored in
		// GlobalData.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
