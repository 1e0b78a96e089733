/*
 * Shows a list of public reports fetched from a web service and keeps a background service running
 * while the screen is visible. Each onResume starts Async when a connection exists, which posts
 * getPublicIssue and fills the ListView from the reply. It also starts BroadcastService and
 * registers broadcastReceiver, and onPause undoes both. A connectivity receiver registered in
 * onCreate and removed in onDestroy also starts or stops that service as networks change, using
 * isConnected so that it acts only on transitions. The options menu opens a logout dialog or the
 * heat map, or writes a download preference.
 */
package com.briviro.dengueta.lk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.briviro.dengueta.lk.util.PreferenceConnector;
import com.briviro.dengueta.lk.util.Report;
import com.briviro.dengueta.lk.util.ReportAdapter;
import com.briviro.dengueta.lk.util.Webservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewReport extends Activity {

	private static final String LOG_TAG = "CheckNetworkStatus";
	Typeface custom_font;
	ConnectionDetector cd;
	Boolean isInternetPresent = false;
	/**
	 * Explicit intent for BroadcastService, shared by the lifecycle methods and the network
	 * receiver so they start and stop the same service.
	 */
	private Intent intent;
	/**
	 * True once the network receiver has started the service for a connected network; reset when
	 * no network is connected, so only transitions act.
	 */
	private boolean isConnected = false;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_view_report);
		listView = (ListView) findViewById(R.id.listview);

		cd = new ConnectionDetector(getApplicationContext());
		NavigationBar();
		
		// Built before the receiver is registered because the receiver uses this intent.
		this.intent = new Intent(this, BroadcastService.class);
		IntentFilter intentFilter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		receiver = new NetworkChangeReceiver();
		// Registered here and removed only in onDestroy, so it keeps reacting while the screen is
		// paused.
		registerReceiver(receiver, intentFilter);
	}

	@SuppressLint("NewApi")
	private void NavigationBar() {

		ActionBar bar = getActionBar();

		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.activity_title);
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");

		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Public Report");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; any other item returns whatever the default handler returns.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_logout:
			Logout();
			break;
		case R.id.ic_action_public:

			Intent intent = new Intent(getApplicationContext(), HeatMap.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);

			break;

		case R.id.action_download:
			Toast.makeText(getApplicationContext(), "Downloading...",
					Toast.LENGTH_SHORT).show();
			// Stores "5" under "tempURL" and shows a toast; this method does nothing else.
			PreferenceConnector
					.writeString(getApplicationContext(), "tempURL", "5");
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Asks for confirmation in a title-less dialog with a transparent background; Yes opens Admin
	 * without finishing this screen, and No only closes the dialog.
	 */
	private void Logout() {

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");

		final Dialog MyDialog = new Dialog(ViewReport.this);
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
				Intent intent = new Intent(ViewReport.this, Admin.class);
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

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning to the screen fetches the list again.
		isInternetPresent = cd.isConnectingToInternet();
		if (isInternetPresent) {
			new Async(ViewReport.this).execute();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
		
		// Paired with onPause: each resume starts the service and registers the receiver, and each
		// pause stops and unregisters them; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		startService(intent);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.briviro.dengueta.lk.displayevent"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		stopService(intent);
		
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class Async extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private ProgressDialog dialog;
		/**
		 * Raw reply; stays null when the request throws.
		 */
		private String jsonObj;
		public Async(ViewReport ls) {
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
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The reply is an object whose "getMohList" value is JSON array text. Only
					// rows with result "success" become Report items, kept in reply order. A row
					// missing any of the five keys sends parsing to the catch, and the list keeps
					// its previous adapter.
					JSONObject obj = new JSONObject(jsonObj);
					String result = obj.getString("getMohList");
					ArrayList<Report> items = new ArrayList<Report>();
					JSONArray jarr = new JSONArray(result);
					for (int i = 0; i < jarr.length(); i++) {
						if ((jarr.getJSONObject(i).getString("result"))
								.equals("success")) {
							String publicName = jarr.getJSONObject(i)
									.getString("publicName");
							String place = jarr.getJSONObject(i).getString(
									"place");
							String comment = jarr.getJSONObject(i).getString(
									"comment");
							String imageName = jarr.getJSONObject(i).getString(
									"imageName");
							String curTime = jarr.getJSONObject(i).getString(
									"curTime");
							items.add(new Report(publicName, place, comment,
									imageName, curTime));
						}
					}
					// A new adapter replaces the old one each time, so a reply with no success
					// rows shows an empty list.
					ReportAdapter adapter = new ReportAdapter(ViewReport.this,
							items);
					listView.setAdapter(adapter);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		protected Boolean doInBackground(String... args) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("getPublicIssue",
					"getPublicIssue"));

			try {
				jsonObj = Webservice.makeHttpConnection(
						"http://dengue-host.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	private NetworkChangeReceiver receiver;
	/**
	 * Does nothing when a broadcast arrives; its registration is kept paired with the service's
	 * start and stop.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Rechecks every network on each connectivity broadcast.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			isNetworkAvailable(context);
		}

		private boolean isNetworkAvailable(Context context) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// The first network found in the CONNECTED state ends the scan with true.
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							// Only the change from disconnected to connected starts the service
							// and registers the receiver; later broadcasts while still connected
							// do nothing.
							if (!isConnected) {
								Log.v(LOG_TAG, "Now you are connected to Internet!");
								startService(intent);
								registerReceiver(broadcastReceiver,
										new IntentFilter("com.briviro.dengueta.lk.displayevent"));
								isConnected = true;
							}
							return true;
						}
					}
				}
			} else {
				unregisterReceiver(broadcastReceiver);
				stopService(intent);
				Log.v(LOG_TAG, "You are not connected to Internet!");
				isConnected = false;
			}
			// No network is connected: stop the service, so that reconnecting starts it again
			if (isConnected) {
				stopService(intent);
				Log.v(LOG_TAG, "You are not connected to Internet!");
				isConnected = false;
			}
			// onReceive ignores this result; only the side effects above matter.
			return false;
		}
	}

}
