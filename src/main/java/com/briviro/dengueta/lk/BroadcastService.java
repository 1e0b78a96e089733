/*
 * Downloads a report whenever the shared tempURL preference holds a report code, for as long as
 * the service is started. A start command or a change to tempURL calls checkDownload, and the
 * downloading flag keeps it to one Download at a time. Clearing tempURL after a download fires the
 * preference listener again, but the empty value makes checkDownload do nothing.
 */
package com.briviro.dengueta.lk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.briviro.dengueta.lk.util.GlobalData;
import com.briviro.dengueta.lk.util.PreferenceConnector;
import com.briviro.dengueta.lk.util.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads the report chosen on a screen: it notices the tempURL preference ("0", "1": hospital and
 * PHI verified data; "3", "4": the same for the MOH officer's area; "5": public reports), writes the
 * service's answer to a file in Downloads, clears tempURL and sends the displayevent broadcast.
 */
public class BroadcastService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Sent after every download attempt, whether or not a file was written, so receivers must not
	 * take it as success.
	 */
	public static final String BROADCAST_ACTION = "com.briviro.dengueta.lk.displayevent";
	private static final String TAG = "BroadcastService";
	private boolean downloading = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered on the same preference file that PreferenceConnector writes, so a writeString
		// of tempURL anywhere in the process reaches onSharedPreferenceChanged.
		getSharedPreferences(PreferenceConnector.PREF_NAME, MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkDownload();
		// START_STICKY lets the system recreate the service after killing it and call
		// onStartCommand again, and that call picks up a pending tempURL.
		return START_STICKY;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("tempURL".equals(key)) {
			checkDownload();
		}
	}

	private void checkDownload() {
		String report = PreferenceConnector.readString(this, "tempURL", "");
		// Both checks are needed: onStartCommand and the listener can both fire for one code, and
		// the flag stops a second task while the first runs. An empty code means nothing is
		// pending.
		if (!downloading && report.length() > 0) {
			downloading = true;
			// The area is read when the task starts; a null area becomes an empty string in
			// doInBackground.
			new Download().execute(report, GlobalData.getInstance().getArea());
		}
	}

	@Override
	public void onDestroy() {
		getSharedPreferences(PreferenceConnector.PREF_NAME, MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class Download extends AsyncTask<String, Void, File> {

		@Override
		protected File doInBackground(String... args) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("download_report", args[0]));
			// Example: code "3" with area "Colombo MOH" posts download_report=3&area=Colombo+MOH.
			nameValuePairs.add(new BasicNameValuePair("area", args[1] == null ? "" : args[1]));
			try {
				String report = Webservice.makeHttpConnection(
						"https://api.example/dengue/web_services.php?", nameValuePairs);
				File folder = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				folder.mkdirs();
				// A second download of the same code overwrites this file, since FileOutputStream
				// opens it without append.
				File file = new File(folder, "Dengue_Report_" + args[0] + ".csv");
				FileOutputStream out = new FileOutputStream(file);
				out.write(report.getBytes("UTF-8"));
				out.close();
				return file;
			} catch (Exception e) {
				// A failure of any kind, an HTTP error from Webservice or a storage error, is only
				// logged here; onPostExecute still runs with null.
				Log.e(TAG, "Download of report " + args[0] + " failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			// Both reset steps run whether or not a file was written, so a failed code is not
			// retried on its own.
			downloading = false;
			PreferenceConnector.writeString(BroadcastService.this, "tempURL", "");
			sendBroadcast(new Intent(BROADCAST_ACTION));
		}
	}
}
