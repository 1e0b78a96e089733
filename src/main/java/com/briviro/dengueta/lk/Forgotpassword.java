/*
 * Sends a password recovery request for an entered email and shows the server's reply. onCreate
 * binds the button and the field, styles the action bar, then wires the button. A click checks the
 * email with emailValidator, then the connection, and starts Async only when both pass. Async
 * posts the email, reads the nested result message, toasts it and opens Admin with a slide
 * transition.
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
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.Webservice;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password recovery request
 * Connection Detector 
 * 
 * Request parameters
 * 
 * email_id=user%40mail.example&password_recovery=password_recovery
 * Response::json format
 *  loginresults
 *	{"result":"..."}
 * 
 *
 */
public class Forgotpassword extends Activity {
	ConnectionDetector cd;
	Boolean isInternetPresent = false;
	Typeface custom_font;

	Button sendbtn;
	EditText userEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Makes the project's handler the default for uncaught exceptions before any view work.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_forgotpassword);
		/** Initialization */

		sendbtn = (Button) findViewById(R.id.sendbtn);
		userEmail = (EditText) findViewById(R.id.userEmail);
		NavigationBar();
		forgotPassword();
	}

	private void forgotPassword() {

		sendbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty input only shakes the field; a malformed address shakes it and shows a
				// toast as well.
				if (userEmail.length() == 0) {
					userEmail.startAnimation(AnimationUtils.loadAnimation(
							Forgotpassword.this, R.anim.shake));
				} else if (!emailValidator(userEmail.getText().toString())) {
					userEmail.startAnimation(AnimationUtils.loadAnimation(
							Forgotpassword.this, R.anim.shake));
					Toast.makeText(getApplicationContext(),
							"Check your Email Id", Toast.LENGTH_SHORT).show();
				} else {

					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();

					// check for Internet status
					if (isInternetPresent) {
						new Async(Forgotpassword.this).execute();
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
	 * Returns true only when the whole string matches the pattern, with nothing before or after
	 * it.
	 */
	public boolean emailValidator(String email) {
		Pattern pattern;
		Matcher matcher;
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Sets the custom title view in bold, then keeps the regular face for the button and the email
	 * field.
	 */
	private void NavigationBar() {

		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setCustomView(R.layout.activity_title);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Forgot Password");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		sendbtn.setTypeface(custom_font);
		userEmail.setTypeface(custom_font);

	}

	/**
	 * Posts the recovery request and, once a reply parses, moves on to the Admin screen.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;

		public Async(Forgotpassword activity) {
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

			// The reply is handled only while the dialog still shows.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Expects {"loginresults": {"result": ...}}; the inner object is read as text
					// and parsed a second time.
					JSONObject json = new JSONObject(jsonObj);
					String result = json.getString("loginresults");
					json = new JSONObject(result);
					result = json.getString("result");
					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_SHORT).show();
					// Navigation happens only after the reply parses. A JSON error or a null reply
					// keeps the user on this screen with a toast.
					Intent intent = new Intent(getApplicationContext(), Admin.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Response text written in the background, or null if the request threw.
		 */
		private String jsonObj;

		/**
		 * Sends the recovery flag and the typed email off the UI thread. It returns null, so the
		 * outcome travels only through jsonObj.
		 */
		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("password_recovery",
					"password_recovery"));
			nameValuePairs.add(new BasicNameValuePair("email_id", userEmail
					.getText().toString()));
			try {
				jsonObj = Webservice.makeHttpConnection("http://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				// The error is only printed; jsonObj stays null, and the user then sees "Server
				// not reachable".
				e.printStackTrace();
			}
			return null;
		}
	}
}
