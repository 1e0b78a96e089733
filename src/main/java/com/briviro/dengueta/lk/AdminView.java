/*
 * Shows the admin the list of users fetched from the web service each time the screen resumes, and
 * offers creating a user or logging out. onCreate wires the list view and the connection check,
 * and onResume starts an Async task. The task's doInBackground posts view_users=all_users and
 * keeps the raw body in jsonObj. Its onPostExecute then runs on the main thread and parses
 * userList into AdminUser rows for AdminAdapter. The back key and the logout menu item open the
 * same confirm dialog, whose Yes starts Admin.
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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.AdminAdapter;
import com.briviro.dengueta.lk.util.AdminUser;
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
 * The Admin role's home screen: lists the service's users; its menu opens CreateUser.
 * 
 * Request parameters
 * 
 * view_users=all_users
 * 
 * Response::json format
 * userList
 *	[{"result":"success","User_name":"...","Role":"...","Area":"..."}]
 */
public class AdminView extends Activity {
	ListView listView;
	Typeface custom_font;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before the layout is set, so a crash even while inflating reaches
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_admin_view);
		listView = (ListView) findViewById(R.id.listview);
		// Built on the application context, so the detector keeps no reference to this activity.
		cd = new ConnectionDetector(getApplicationContext());
		NavigationBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every resume, not only on creation, so a user added in
		// CreateUser shows up on return. Without a network only a toast appears, and any earlier
		// adapter stays in place.
		if (cd.isConnectingToInternet()) {
			new Async(this).execute();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void NavigationBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		// ActionBar_Title lives in this custom layout, so the findViewById below can only find it
		// after setCustomView.
		bar.setCustomView(R.layout.activity_title);
		custom_font = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Users");
		Activity_Name.setTypeface(custom_font);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.admin_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create:
			startActivity(new Intent(getApplicationContext(), CreateUser.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		case R.id.action_logout:
			Logout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen; it asks for the same logout confirmation as the menu
		// item.
		Logout();
	}

	private void Logout() {
		// Overwrites the bold font that NavigationBar stored in custom_font; the title already has
		// its typeface, so it is not affected.
		custom_font = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
		final Dialog MyDialog = new Dialog(this);
		MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyDialog.setContentView(R.layout.dialog_pin);
		MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The button lookups below need the content view set at the line above; they search the
		// dialog, not the activity.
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
				// Yes dismisses the dialog first, then opens the Admin login screen with the
				// reverse slide.
				startActivity(new Intent(AdminView.this, Admin.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		No.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.dismiss();
			}
		});
	}

	/**
	 * The String parameters and the Boolean result go unused: doInBackground always returns null.
	 * The response travels through jsonObj instead, written on the worker thread and read in
	 * onPostExecute, which AsyncTask runs after doInBackground finishes.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private String jsonObj;

		public Async(Context context) {
			// Built on the context passed in, the activity, because a dialog needs an activity
			// window to show in.
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading Please wait...");
			dialog.show();
			// Not cancelable, so the back key cannot close the dialog while the list loads.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The response is handled only while the dialog is still showing; otherwise it is
			// dropped.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// jsonObj stays null when makeHttpConnection threw (a non-200 status, a timeout or
				// no route), because the catch leaves it unset.
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Example:
					// {"userList":[{"result":"success","User_name":"a","Role":"PHI","Area":"X"},{"result":"fail"}]}
					// yields one row. A missing userList, or a missing key in a success entry,
					// throws JSONException; that drops the whole list and shows the toast below.
					JSONArray jarr = new JSONObject(jsonObj).getJSONArray("userList");
					ArrayList<AdminUser> items = new ArrayList<AdminUser>();
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject user = jarr.getJSONObject(i);
						if (user.getString("result").equals("success")) {
							items.add(new AdminUser(user.getString("User_name"),
									user.getString("Role"), user.getString("Area")));
						}
					}
					// Each load replaces the previous adapter; an empty array gives an empty list.
					listView.setAdapter(new AdminAdapter(AdminView.this, items));
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("view_users", "all_users"));
			try {
				jsonObj = Webservice.makeHttpConnection(
						"http://api.example/dengue/web_services.php?", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute ignores this value and reads jsonObj instead.
			return null;
		}
	}
}
