/*
 * Shows a heat map of report locations fetched from the dengue web service, and offers logout and
 * a report-type picker from the action bar. When BaseActivity invokes the startDemo hook, it fills
 * the picker labels and starts a background request. When the response arrives, the Success
 * entries are parsed into coordinates and fed to a HeatmapTileProvider overlay. The overlay is
 * reused on later loads. The download picker, the logout dialog and the Back key all share the
 * inherited custom_font field, which each dialog reloads before use.
 */
package com.briviro.dengueta.lk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.PreferenceConnector;
import com.briviro.dengueta.lk.util.Webservice;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatMap extends BaseActivity {
	/**
	 * Labels for the download picker rows, filled by startDemo and read by MyArrayAdapter. Row 0
	 * corresponds to the "0" code and row 1 to the "1" code that AlertListView stores.
	 */
	ArrayList<String> arrList = new ArrayList<String>();

	
	@Override
	protected int getLayoutId() {
		// Layout resource handed to BaseActivity through this override instead of calling
		// setContentView here.
		return R.layout.activity_heat_map;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.heat_map, menu);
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

		case R.id.ic_action_public:
			Intent intent = new Intent(getApplicationContext(), ViewReport.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
		case R.id.action_download:
			AlertListView();
			break;
		default:
			handled = false;
			break;
		}
		// Ids not matched above fall through to the superclass; matched ones return true without
		// reaching it.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a title-less, transparent-background dialog listing arrList. Tapping a row closes the
	 * dialog, shows a toast and stores the chosen code under the "tempURL" preference. custom_font
	 * is set first because MyArrayAdapter.getView applies it to every row.
	 */
	private void AlertListView(){
		custom_font = Typeface.createFromAsset(getAssets(),"RobotoCondensed-Regular.ttf");
		final Dialog MyDialog = new Dialog(this);
		MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyDialog.setContentView(R.layout.dialog_list);
		MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MyDialog.show();
		ListView listView = (ListView)MyDialog.findViewById(R.id.listView1);
		MyArrayAdapter ma=new MyArrayAdapter(HeatMap.this);
		listView.setAdapter(ma);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				MyDialog.dismiss();
				 
				 // Position 0 stores "0"; any other position, in practice row 1, stores "1".
				 if(position == 0){
					 Toast.makeText(HeatMap.this.getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show();
					 PreferenceConnector.writeString(getApplicationContext(),"tempURL","0");
				}else{
					Toast.makeText(HeatMap.this.getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show();
					 PreferenceConnector.writeString(getApplicationContext(),"tempURL","1");
				}
							 
			}
		
		});
	
	}
	/**
	 * Adapter over the outer arrList. Item and id are both just the row position, so the click
	 * listener relies only on position.
	 */
	private class MyArrayAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public MyArrayAdapter(HeatMap con) {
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
		public View getView(int position, View convertView,ViewGroup parent) {
			ListContent holder;

			View v = convertView;
			// View-holder pattern: a freshly inflated row caches its TextView in the tag, so a
			// recycled row skips findViewById.
			if (v == null) {
				v = mInflater.inflate(R.layout.my_spinner_style, null);
				holder = new ListContent();

				holder.name = (TextView) v.findViewById(R.id.textView1);
				v.setTag(holder);
			} else {
				holder = (ListContent) v.getTag();
			}

			// Uses whatever font custom_font holds when the row is drawn; AlertListView loads the
			// regular face just before attaching this adapter.
			holder.name.setTypeface(custom_font);
			holder.name.setText(arrList.get(position));
		
			
			return v;
		}

	}
	static class ListContent {
		TextView name;
	}
	
	/**
	 * Confirmation dialog shared by the logout menu item and Back. Yes dismisses it and opens
	 * Admin with a left-slide animation; No only dismisses it. This activity is not finished here,
	 * so it stays on the back stack.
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

		Yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog.dismiss();
				Intent intent = new Intent(HeatMap.this,Admin.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);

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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On platforms older than Eclair there is no framework onBackPressed dispatch, so the
		// first Back press is routed there manually; repeats are ignored. Newer versions reach
		// onBackPressed through the framework.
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
		// Back never leaves directly; it always asks for confirmation through the logout dialog.
		Logout();
	}	
	/***********************************************************************************************************
	 * 
	 * In this Activity We used Google Maps API and The tasks are done in
	 * backGround Mode To Execute web service
	 * 
	 * **********************************************************************************************************
	 * */

	private HeatmapTileProvider mProvider;
	private TileOverlay mOverlay;

	@Override
	protected void startDemo() {
		 // Adds the two picker labels in the order that matches the "0"/"1" codes, then starts the
		 // map data request.
		 arrList.add("Dengue Report(Hospital Data)");
		 arrList.add("Dengue Report(PHI verified Data)");
		 new Async(HeatMap.this).execute();
	}
	/**
	 * Fetches map points off the main thread, with a non-cancelable progress dialog. The raw
	 * response is kept in jsonObj, which stays null if the request threw, and is parsed in
	 * onPostExecute on the UI thread.
	 */
	private class Async extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private Context context;
		private String jsonObj;
		public Async(HeatMap ls) {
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
			// All result handling, including the error toasts, is skipped if the progress dialog
			// is no longer showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
				// No response when the request failed
				if (jsonObj == null) {
					Toast.makeText(getApplicationContext(), "Server not reachable",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try { 
					ArrayList<LatLng> list = new ArrayList<LatLng>();
					JSONObject jsonResponse = new JSONObject(jsonObj);
					// getString returns the array's JSON text when the value is a nested array, so
					// the JSONArray constructor works whether the server nests the array or sends
					// it as a string.
					String postreports = jsonResponse.getString("getMohList");
					String Result = "";
					JSONArray jarr = new JSONArray(postreports);
					for(int i =0; i<jarr.length();i++){
						Result  = jarr.getJSONObject(i).getString("result");	
						// Exact, case-sensitive match; entries with any other result value add no
						// point.
						if(Result.equals("Success")){							
							double lat = Double.valueOf(jarr.getJSONObject(i).getString("lat"));
							double lng = Double.valueOf(jarr.getJSONObject(i).getString("lng"));
							list.add(new LatLng(lat, lng));
						}
					}
					// the heat map needs at least one position
					if(!list.isEmpty()){

					    // Every successful load recentres the camera on the same fixed point at
					    // zoom 7, regardless of where the points lie.
					    getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(7.610830,80.771754), 7f));
						// Create a heat map tile provider, passing it the collected locations.
						if (mProvider == null) {
							mProvider = new HeatmapTileProvider.Builder().data(list).build();
							// Add a tile overlay to the map, using the heat map tile provider.
							mOverlay = getMap().addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));
						} else {
							mProvider.setData(list);
							// Already-rendered tiles are cached by the overlay, so they must be
							// cleared for the new data to be drawn.
							mOverlay.clearTileCache();
						}
					}
				} catch (JSONException e) {
					// Covers a missing key or malformed JSON anywhere in the response; any points
					// collected so far are discarded.
					Toast.makeText(getApplicationContext(), "Invalid response from Server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}


		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The only form parameter sent; the same endpoint serves other screens with different
			// parameters.
			nameValuePairs.add(new BasicNameValuePair("get_Mapdata", "get_Mapdata"));
			try {
				// On any exception jsonObj keeps its null value, which onPostExecute reports as
				// "Server not reachable".
				jsonObj = Webservice.makeHttpConnection("https://dengue-service.example/dengue/web_services.php?",nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
}
