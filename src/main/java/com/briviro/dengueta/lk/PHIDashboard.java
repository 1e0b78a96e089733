package com.briviro.dengueta.lk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.DataBaseHelper;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.GlobalData;
import com.briviro.dengueta.lk.util.MyAdapter;
import com.briviro.dengueta.lk.util.Patient;
import com.briviro.dengueta.lk.util.PhiAdapter;
import com.briviro.dengueta.lk.util.Webservice;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHIDashboard extends Activity {
		Typeface custom_font;
		ConnectionDetector cd;
		JSONArray jarr;
		GlobalData global;
		DataBaseHelper myDbHelper;
		MyAdapter adapter;
		ListView listView;
		Boolean isInternetPresent = false;
		String TAG="SQLITE";
		
		
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Applies to every thread in the process and replaces any earlier default handler.
	        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
					this));
	        setContentView(R.layout.activity_moh);
	        global = GlobalData.getInstance();
	        cd = new ConnectionDetector(getApplicationContext());
	        
	        custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Bold.ttf");
	        
	        listView = (ListView)findViewById(R.id.listview);
	        // Must run before onResume starts Async, because its onPostExecute reads myDbHelper.
	        OpenDB();
	        NavigationBar();
	        ListViewListener();
	        
		}

		private void ListViewListener() {
			listView.setOnItemClickListener(new OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the id from the row view, so PhiAdapter's row layout must contain
					// R.id.phiid.
					TextView phiid = (TextView) view.findViewById(R.id.phiid);
					Intent intent = new Intent(getApplicationContext(), PublicUser.class);
					intent.putExtra("Id", phiid.getText().toString());
					intent.putExtra("Json", jarr.toString());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			});
		}

		private void NavigationBar() {
			// getActionBar depends on this activity keeping its title bar; unlike MOHDashboard, it
			// does not request FEATURE_NO_TITLE.
			ActionBar bar = getActionBar();
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setCustomView(R.layout.activity_title);// your custom view

			custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Bold.ttf");
			TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
			Activity_Name.setText("Assigned Patient List");
			Activity_Name.setTypeface(custom_font);
			
			custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Regular.ttf");
			
		}
		
		private void OpenDB() {

			myDbHelper = new DataBaseHelper(this);

			try {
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
			
			// Runs on every resume, so returning here reloads the list; only new patients get a
			// row.
			isInternetPresent = cd.isConnectingToInternet();
			if (isInternetPresent) {
				new Async(this).execute();
			} else {
				Toast.makeText(getApplicationContext(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		}
		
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
					Intent intent = new Intent(PHIDashboard.this,Admin.class);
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
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.create_user, menu);
			return true;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Build.VERSION.SDK is a string. Below API 5 the framework does not call
			// onBackPressed, so the back key is routed to it here.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
					&& keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				Log.d("CDA", "onKeyDown Called");
				onBackPressed();
			}
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Back opens the logout confirmation instead of leaving.
		 */
		public void onBackPressed()
		{
			Logout();
		}
		
		/**
		 * The menu's logout uses the same confirmation dialog as the back key.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) 
				{ 
				case R.id.action_logout: 
				Logout();
				handled = true;
				break; 
				default:
				handled = super.onOptionsItemSelected(item);
				break; 
			} 
			return handled;
	
		}
		
		
		private class Async extends AsyncTask<String, Void, Boolean> {

			private Context context;
			private ProgressDialog dialog;
			private String jsonObj;

			public Async(PHIDashboard ls) {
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
				// Results are applied only while the progress dialog is showing. It is not
				// cancelable, so the user cannot close it first.
				if (dialog.isShowing()) {
					dialog.dismiss();
					// No response when the request failed
					if (jsonObj == null) {
						Toast.makeText(getApplicationContext(), "Server not reachable",
								Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						
						JSONObject jobj = new JSONObject(jsonObj);
						String result = jobj.getString("view_PhiPatients");
						ArrayList<Patient> items = new ArrayList<Patient>();

						String status;
						String Patient_id, hospital_name, patient_name, age, GND, address,place;
						SQLiteDatabase db = myDbHelper.getReadableDatabase();
						// Kept as a field because row clicks pass the whole array to PublicUser,
						// entries without "success" included.
						jarr = new JSONArray(result);
						for (int i = 0; i < jarr.length(); i++) {

							// Entries whose result is not "success" are left out of the list but
							// still travel with jarr.
							status = jarr.getJSONObject(i).getString("result");

							if (status.equals("success")) 
							{
								
								Patient_id= jarr.getJSONObject(i).getString("Patient_id");
								hospital_name= jarr.getJSONObject(i).getString("hospital_name");
								patient_name= jarr.getJSONObject(i).getString("patient_name");
								age= jarr.getJSONObject(i).getString("age");
								GND= jarr.getJSONObject(i).getString("GND");
								address= jarr.getJSONObject(i).getString("address");
								place = jarr.getJSONObject(i).getString("place");
								
								// A patient's one UnTick row is inserted on its first load, before the
								// query below, so Count is "1" until PublicUser sets it to Tick, "0"
								// after.
								Cursor known = db.rawQuery("SELECT * FROM phi where phiId = ?;", new String[] { Patient_id });
								if (known.getCount() == 0) {
									ContentValues values = new ContentValues();
									values.put("phiId", Patient_id);
									values.put("Status", "UnTick");
									db.insert("phi", null, values);
								}
								known.close();
								
								Cursor cur = db.rawQuery("SELECT * FROM phi where Status = 'UnTick' and  phiId = ?;", new String[] { Patient_id });
								cur.moveToPosition(0);
								Log.v(TAG,"Nb Col:"+cur.getCount());
								
								String Count = String.valueOf(cur.getCount());
								cur.close();
								
								items.add(new Patient(Count, Patient_id, patient_name,age, GND, address, hospital_name));
								
							
							}
						}
						PhiAdapter adapter = new PhiAdapter(PHIDashboard.this, items);
						listView.setAdapter(adapter);

					} catch (JSONException e) {

						Toast.makeText(getApplicationContext(), "Invalid response from Server",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected Boolean doInBackground(final String... args) {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The area from GlobalData selects the patients. The return value is unused;
				// results arrive through jsonObj.
				nameValuePairs.add(new BasicNameValuePair("phi_data",
						"phi_userData"));
				nameValuePairs.add(new BasicNameValuePair(
						"phiLocation",global.getArea()));
				try {
					jsonObj = Webservice.makeHttpConnection(
							"https://api.example/dengue/web_services.php?",
							nameValuePairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;

			}
		}
		
}
