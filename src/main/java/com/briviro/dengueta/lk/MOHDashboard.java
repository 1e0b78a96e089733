package com.briviro.dengueta.lk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.DataBaseHelper;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.GlobalData;
import com.briviro.dengueta.lk.util.MohAdapter;
import com.briviro.dengueta.lk.util.MyAdapter;
import com.briviro.dengueta.lk.util.Patient;
import com.briviro.dengueta.lk.util.PreferenceConnector;
import com.briviro.dengueta.lk.util.Webservice;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOHDashboard extends Activity {
	
	Button logout, ic_action_download; 
	TextView  Activity_Name, alerts; 
	Typeface custom_font;
	GlobalData global;
	ConnectionDetector cd;
	DataBaseHelper myDbHelper;
	MyAdapter adapter;
	ListView listView;

	Boolean isInternetPresent = false;
	String TAG = "SQLITE";
	ArrayList<String> arrList = new ArrayList<String>();
	private Intent intent;
	private boolean isConnected = false;
	private NetworkChangeReceiver receiver;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Applies to every thread in the process, not only this activity, and replaces any earlier
		// default handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phi);
		global = GlobalData.getInstance();
		cd = new ConnectionDetector(getApplicationContext());

		custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Bold.ttf");

		arrList.add("Dengue Report(Hospital Data)");
		arrList.add("Dengue Report(PHI verified Data)");
		
		listView = (ListView) findViewById(R.id.listview);
		Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		alerts = (TextView) findViewById(R.id.alerts);
		Activity_Name.setText("Assigned Patient List");
		Activity_Name.setTypeface(custom_font);
		
		// The title already has the Bold face. From here on, custom_font is the Regular face used
		// by alerts and the dialogs.
		custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Regular.ttf");
		alerts.setTypeface(custom_font);
		logout = (Button) findViewById(R.id.logout);
		ic_action_download = (Button) findViewById(R.id.ic_action_download);
        
		// Must run in onCreate, before onResume starts Async, because its onPostExecute reads
		// myDbHelper.
		OpenDB();
		ButtonAction();
		this.intent = new Intent(this, BroadcastService.class);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkChangeReceiver();
		registerReceiver(receiver, filter);
	}

	private void ButtonAction() {
		logout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logout();
			}
		});
		
		ic_action_download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertListView();
			}
		});
	}

	private void AlertListView() {
		// Set to Regular before the adapter is built, because MyArrayAdapter.getView reads
		// custom_font for every row.
		custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Regular.ttf");
		final Dialog MyDialog = new Dialog(this);
		MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyDialog.setContentView(R.layout.dialog_list);
		MyDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MyDialog.show();

		ListView listView = (ListView) MyDialog.findViewById(R.id.listView1);
		MyArrayAdapter ma = new MyArrayAdapter(this);
		listView.setAdapter(ma);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyDialog.dismiss();
				// Position follows the arrList order. Row 0 stores "3" and row 1 stores "4" under
				// tempURL, so the two lists must stay in step.
				if (position == 0) {
					Toast.makeText(getApplicationContext(), "Downloading...",
							Toast.LENGTH_SHORT).show();
					PreferenceConnector.writeString(getApplicationContext(),
							"tempURL", "3");
				} else {
					Toast.makeText(getApplicationContext(), "Downloading...",
							Toast.LENGTH_SHORT).show();
					PreferenceConnector.writeString(getApplicationContext(),
							"tempURL", "4");
				}
			}
		});
	}
	
	private void LoadAlerts() {
		SQLiteDatabase db = myDbHelper.getReadableDatabase();
		// Count before the UPDATE below marks these rows Read. If the two steps are swapped, the
		// badge always hides.
		Cursor cur = db.rawQuery("SELECT * FROM moh where Status = 'Unread';", null);
		cur.moveToPosition(0);
		Log.v(TAG,"Nb Col:"+cur.getColumnCount());
		Log.v(TAG,"Nb Records:"+cur.getCount());
		
		if(cur.getCount() == 0)
		{
			alerts.setVisibility(View.GONE);
		}
		else
		{
			alerts.setVisibility(View.VISIBLE);
			alerts.setText(String.valueOf(cur.getCount()));
			
			
		}
		cur.close();
		
		// The update only runs once the cursor is stepped
		Cursor curupdate = db.rawQuery("UPDATE moh SET Status = 'Read' where Status = 'Unread';", null);
		curupdate.moveToPosition(0);
		curupdate.close();
		
	}
	
	private void OpenDB() {

		myDbHelper = new DataBaseHelper(this);

		try {
			// A failed create is rethrown as an Error and ends onCreate, reaching the default
			// handler set above.
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();

		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so coming back from another screen reloads the list; only new
		// patients get rows.
		isInternetPresent = cd.isConnectingToInternet();
		if (isInternetPresent) {
			new Async(this).execute();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
		
		// Paired with unregisterReceiver and stopService in onPause. Keep them balanced, since
		// unregistering a receiver that isn't registered throws IllegalArgumentException.
		startService(intent);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.briviro.dengueta.lk.displayevent"));
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is a string. Below API 5 the framework does not call onBackPressed, so
		// the back key is routed to it by hand.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d("CDA", "onKeyDown Called");
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back never leaves this screen directly; it opens the logout confirmation.
	 */
	public void onBackPressed()
	{
		Logout();
	}
	
	/**
	 * Yes starts Admin without finishing this activity; No only closes the dialog.
	 */
	private void Logout() {
		custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Regular.ttf");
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

		Yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				MyDialog.dismiss();
				Intent intent = new Intent(MOHDashboard.this,Admin.class);
        		startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);

			}
		});

		No.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				MyDialog.dismiss();

			}
		});
	}
	
	private class Async extends AsyncTask<String, Void, Boolean> {

		private Context context;
		private ProgressDialog dialog;
		private String jsonObj;

		public Async(MOHDashboard ls) {
			context = ls;
			dialog = new ProgressDialog(context);
		}

		protected void onPreExecute() {
			
			dialog.setMessage("Loading Please wait...");
			dialog.show();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Results are applied only while the progress dialog is still showing.
			// setCancelable(false) stops the user from closing it early.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A JSONException leaves the current list and badge as they were, but moh rows
				// inserted before it stay.
				try {
					
					JSONObject jobj = new JSONObject(jsonObj);
					String result = jobj.getString("view_MohPatients");
					ArrayList<Patient> items = new ArrayList<Patient>();

					String status;
					String Patient_id, hospital_name, patient_name, age, GND, address;
					SQLiteDatabase db = myDbHelper.getReadableDatabase();
					
					JSONArray jarr = new JSONArray(result);
					
					
					for (int i = 0; i < jarr.length(); i++) {

						// Entries whose result is not "success" are skipped and never reach the
						// list or the table.
						status = jarr.getJSONObject(i).getString("result");

						if (status.equals("success")) {
							
							
							Patient_id= jarr.getJSONObject(i).getString("Patient_id");
							hospital_name= jarr.getJSONObject(i).getString("hospital_name");
							patient_name= jarr.getJSONObject(i).getString("patient_name");
							age= jarr.getJSONObject(i).getString("age");
							GND= jarr.getJSONObject(i).getString("GND");
							address= jarr.getJSONObject(i).getString("address");
							
							
							// Count is the number of moh rows for this id before this load. A new
							// patient shows "0" (unread) and gets its one Unread row; a patient
							// fetched on an earlier load shows "1" (read).
							Cursor cur = db.rawQuery("SELECT * FROM moh where mohId = ?;", new String[] { Patient_id });
							cur.moveToPosition(0);
							Log.v(TAG,"Nb Col:"+cur.getCount());
							
							String Count = String.valueOf(cur.getCount());
							
							if (cur.getCount() == 0) {
								ContentValues values = new ContentValues();
								values.put("mohId", Patient_id);
								values.put("Status", "Unread");
								db.insert("moh", null, values);
							}
							cur.close();
							
							items.add(new Patient(Count, Patient_id, patient_name,age, GND, address, hospital_name));
						}
					}
					
					// Must run after the loop, so the badge counts the Unread rows this load
					// inserted.
					LoadAlerts();
					
					MohAdapter adapter = new MohAdapter(MOHDashboard.this, items);
					listView.setAdapter(adapter);

				} catch (JSONException e) {

					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(final String... args) {

			// The area from GlobalData selects which patients the service returns.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("moh_data",
					"moh_userData"));
			nameValuePairs.add(new BasicNameValuePair(
					"mohLocation",global.getArea()));
			try {
				jsonObj = Webservice.makeHttpConnection(
						"https://api.example/dengue/web_services.php?",
						nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused. onPostExecute reads only jsonObj, which stays null if
			// the request threw.
			return null;

		}
	}
	
	/**
	 * View holder that caches the row TextView, so recycled rows skip findViewById.
	 */
	static class ListContent {
		TextView name;
	}

	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyArrayAdapter(MOHDashboard con) {

			mInflater = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			// Rows come from arrList; getItem and getItemId both return the position.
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

			ListContent holder;
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.my_spinner_style, null);
				holder = new ListContent();
				holder.name = (TextView) v.findViewById(R.id.textView1);

				v.setTag(holder);
			} else {
				holder = (ListContent) v.getTag();
			}

			holder.name.setTypeface(custom_font);

			holder.name.setText(arrList.get(position));

			return v;
		}
	}
	
	public class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			isNetworkAvailable(context);

		}

		private boolean isNetworkAvailable(Context context) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							// isConnected makes the service start and receiver registration happen
							// once per change to connected, not on every connectivity broadcast.
							if (!isConnected) {
								Log.v(LOG_TAG,
										"Now you are connected to Internet!");
								startService(intent);

								registerReceiver(broadcastReceiver,
										new IntentFilter(
												"com.briviro.dengueta.lk.displayevent"));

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
				return false;
			}
			// No network is connected: stop the service, so that reconnecting starts it again
			if (isConnected) {
				stopService(intent);
				Log.v(LOG_TAG, "You are not connected to Internet!");
				isConnected = false;
			}
			return false;
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		stopService(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private static final String LOG_TAG = "CheckNetworkStatus";

}
