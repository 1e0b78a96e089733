/*
 * Runs a report screen where a public user photographs a site, picks an area and sends a report.
 * On start a background task fetches the area names into arrList and feeds the spinner through
 * MyArrayAdapter. The camera result is scaled for preview and saved as a JPEG in external storage,
 * which sets bitmapStatus. Sending first uploads that file by FTP, then posts the user name,
 * chosen area, file name and comment to the web service, and resets the form on success. The back
 * key and the logout menu item both open one confirm dialog, whose Yes opens the Admin screen.
 */
package com.briviro.dengueta.lk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briviro.dengueta.lk.util.ConnectionDetector;
import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.briviro.dengueta.lk.util.GlobalData;
import com.briviro.dengueta.lk.util.Webservice;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicReport extends Activity {

	EditText report_name, report_date,report_comment;
	Spinner userArea;
	Button userArea_btn,sendreport_btn;
	/**
	 * True only while a saved photo waits to be sent; set in onActivityResult, cleared when saving
	 * fails or a report succeeds.
	 */
	boolean bitmapStatus;
	// Internet Check
	ConnectionDetector cd;
	Boolean isInternetPresent = false;
	boolean error = false;

	
	/**
	 * Matched in onActivityResult to tell the camera result apart from other results.
	 */
	private static final int CAMERA_PIC_REQUEST = 1111;
	/**
	 * The last saved photo; Async uploads it and sends its name as image_id.
	 */
	File file;

	ImageView report_camera;
	ImageView report_camera1;
	Typeface custom_font;

	private int n = 1000;
	Random generator = new Random();
	// area names shown in the area spinner
	ArrayList<String> arrList = new ArrayList<String>();
	
	/**
	 * Shared singleton; its user name prefills the report name field.
	 */
	GlobalData global;
	/**
	 * Name of the last uploaded file, sent as image_id; empty until an upload succeeds.
	 */
	String filename = "";
	// FTP Upload
	static final String FTP_HOST = "reports.example";

	static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";
	Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_public_report);
		global = GlobalData.getInstance();
		fromXmlId();
		NavigationBar();
		ButtonAction();
		// For Area Spinner
		LoadSpinner();

	}

	private void LoadSpinner() {
		// Cleared before the fetch so loading again does not append duplicate names.
		arrList.clear();
		new AsyncGND(PublicReport.this)
				.execute();
	}

	private void ButtonAction() {

		sendreport_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reset first so the failures of an earlier attempt do not block this one.
				error = false;
				if (report_name.length() == 0) {
					report_name.setError(Html
							.fromHtml("<font color='white'>Please Enter the Name </font>"));
					error = true;
				}

				if (report_date.length() == 0) {
					report_date.setError(Html
							.fromHtml("<font color='white'>Please Enter the Date </font>"));
					error = true;
				}
				
				// A report cannot be sent without a saved photo, since the upload step needs file.
				if(bitmapStatus==false) {		
					Toast.makeText(getApplicationContext(), "Take a Photo and send Report", Toast.LENGTH_SHORT).show();
					error = true;	
				}

				// empty when the area list did not load
				if (userArea.getSelectedItem() == null) {
					Toast.makeText(getApplicationContext(), "Please Select the Area", Toast.LENGTH_SHORT).show();
					error = true;
				}
				
				// Without a connection the click does nothing further.
				if (error == false) {
					cd = new ConnectionDetector(getApplicationContext());
					isInternetPresent = cd.isConnectingToInternet();
					// check for Internet status
					if (isInternetPresent) {
						new Async(PublicReport.this)
								.execute();

					}

				}
			}
		});

		report_camera1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No output file is given, so the camera returns only a small bitmap in the "data"
				// extra.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_PIC_REQUEST);
			}
		});

		userArea_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the spinner's dropdown from the separate area button.
				userArea.performClick();
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void fromXmlId() {

		report_name = (EditText) findViewById(R.id.report_name);
		report_date = (EditText) findViewById(R.id.report_date);
		report_comment = (EditText) findViewById(R.id.report_comment);
		sendreport_btn = (Button) findViewById(R.id.sendreport_btn);
		report_name.setText(global.getUserName());
		report_camera = (ImageView) findViewById(R.id.report_camera);
		report_camera1 = (ImageView) findViewById(R.id.report_camera1);
		userArea = (Spinner) findViewById(R.id.userArea);
		userArea_btn = (Button) findViewById(R.id.userArea_btn);

		// Prefills the report time as yyyy/MMM/dd HH:mm:ss; with the key listeners removed below,
		// name and date cannot be typed into.
		String timeStamp = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss")
				.format(Calendar.getInstance().getTime());
		report_date.setText(timeStamp);
		report_name.setKeyListener(null);
		report_date.setKeyListener(null);
		
	}

	private void NavigationBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(R.layout.activity_title);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Bold.ttf");
		TextView Activity_Name = (TextView) findViewById(R.id.ActionBar_Title);
		Activity_Name.setText("Public User");
		Activity_Name.setTypeface(custom_font);

		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");

		sendreport_btn.setTypeface(custom_font);
		report_name.setTypeface(custom_font);
		report_date.setTypeface(custom_font);
		report_comment.setTypeface(custom_font);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// a cancelled capture returns no image data
		if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK && data != null) {
			// Only reached for an OK camera result carrying data.
			Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
			// The scaled copy is only for the preview; the unscaled thumbnail is what gets
			// compressed and saved.
			Bitmap resized = LoadAndResizeBitmap(thumbnail);
			report_camera.setImageBitmap(resized);
			report_camera.setVisibility(View.VISIBLE);
			report_camera1.setVisibility(View.GONE);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(Calendar.getInstance().getTime());

			// Timestamp plus a random UUID keeps names distinct even for two photos in the same
			// second.
			String fileName = "Image_" + timeStamp + "_" + UUID.randomUUID() + ".jpg";

			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + fileName);
			// Set before writing; the catch below clears it again if the file cannot be written.
			bitmapStatus = true;
			try {
				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					// Closed in finally so the stream is released even when the write throws.
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// not saved: no photo to send, take it again
				bitmapStatus = false;
				report_camera.setVisibility(View.GONE);
				report_camera1.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), "Photo not saved", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Scales so the longer side becomes 960 and keeps the aspect ratio, with integer division
	 * truncating. Example: 320x240 gives 960 and 240*960/320 = 720, so 960x720; a 200x200 square
	 * takes the else branch and becomes 960x960.
	 */
	public static Bitmap LoadAndResizeBitmap(Bitmap myBitmap) {
		int MAX_IMAGE_DIMENSION = 960;
		int inWidth = myBitmap.getWidth();
		int inHeight = myBitmap.getHeight();

		int outWidth;
		int outHeight;
		if (inWidth > inHeight) {
			outWidth = MAX_IMAGE_DIMENSION;
			outHeight = (inHeight * MAX_IMAGE_DIMENSION) / inWidth;
		} else {
			outHeight = MAX_IMAGE_DIMENSION;
			outWidth = (inWidth * MAX_IMAGE_DIMENSION) / inHeight;
		}

		// false turns off filtering, so the scaled image is not smoothed.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, outWidth,
				outHeight, false);

		return resizedBitmap;
	}

	/**
	 * Connects on port 21, logs in, switches to binary mode and the upload directory, then uploads
	 * the file under its own name. Returns true after a clean disconnect; any exception at any
	 * step logs, tries to disconnect and returns false, which makes Async skip the web service
	 * post.
	 */
	private boolean uploadFile(File tempImage) {
		FTPClient client = new FTPClient();

		try {

			client.connect(FTP_HOST, 21);
			client.login(FTP_USER, FTP_PASS);

			// Binary mode keeps the JPEG bytes unchanged in transfer.
			client.setType(FTPClient.TYPE_BINARY);
			client.changeDirectory("public_html/dengue/upload/public/");

			client.upload(tempImage, new MyTransferListener());
			// true sends the QUIT command before closing.
			client.disconnect(true);
			return true;

		} catch (Exception e) {
			e.printStackTrace();

			try {
				// Disconnecting can throw too, for example when no connection was opened; that is
				// logged and ignored so false is still returned.
				client.disconnect(true);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return false;

		}
	}

	/**
	 * Only prints transfer progress to standard output; none of its callbacks change what
	 * uploadFile returns.
	 */
	public class MyTransferListener implements FTPDataTransferListener {

		public void started() {

			// Transfer started

			System.out.println(" Upload Started ...");
		}

		public void transferred(int length) {

			// Yet other length bytes has been transferred since the last time this
			// method was called

			System.out.println(" transferred ..." + length);
		}

		public void completed() {

			// Transfer completed

			System.out.println(" completed ...");
		}

		public void aborted() {

			// Transfer aborted

			System.out.println(" aborted ...");
		}

		public void failed() {

			// Transfer failed

			System.out.println(" failed ...");
		}

	}

	/**
	 * Shows a title-less confirm dialog with a transparent background; Yes goes to the Admin
	 * screen, No only closes the dialog.
	 */
	private void Logout() {
		
		custom_font = Typeface.createFromAsset(getAssets(),
				"RobotoCondensed-Regular.ttf");
		final Dialog MyDialog = new Dialog(PublicReport.this);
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
				// Starts Admin with a slide animation; this activity is not finished here.
				Intent intent = new Intent(PublicReport.this, Admin.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);

			}
		});

		No.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)

			{
				
				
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_logout:
			Logout();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair onBackPressed is not called by the platform, so on such devices the first
		// back press (repeat count 0) routes to it by hand.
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
		// Back never closes the screen directly; it always goes through the logout dialog.
		Logout();
	}
	
	// *******************AsyncTask***********************************************************************
		private class Async extends AsyncTask<String, Void, Boolean> {

			private ProgressDialog dialog;
			private String jsonObj;

			private Context context;

			public Async(PublicReport ls) {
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
			protected void onPostExecute(Boolean result) {
				// The reply is handled only while the dialog still shows, so it is dismissed once.
				if (dialog.isShowing()) {
					dialog.dismiss();
					// No response when the request failed, or the photo did not upload
					if (jsonObj == null) {
						Toast.makeText(getApplicationContext(), "Server not reachable",
								Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(jsonObj);
						// The array arrives as a string value under uploadresult, so it is parsed
						// again as a JSONArray.
						String res = jsonObject.getString("uploadresult");
						JSONArray jarr = new JSONArray(res);
						for (int c = 0; c < jarr.length(); c++) {
							JSONObject jstorevalue = jarr.getJSONObject(c);
							String uploadResult = jstorevalue
									.getString("result");
							// Exact, case-sensitive match; any other result string shows no
							// message.
							if (uploadResult.equals("success")) {
								Toast.makeText(getApplicationContext(),
										"Reported Sucessfully", Toast.LENGTH_SHORT)
										.show();

								// Clears the photo state and refreshes the time so the next report
								// starts clean; the name and area stay as they were.
								bitmapStatus = false;
								report_camera.setVisibility(View.GONE);
								report_camera1.setVisibility(View.VISIBLE);
								String timeStamp = new SimpleDateFormat(
										"yyyy/MMM/dd HH:mm:ss").format(Calendar
										.getInstance().getTime());

								report_date.setText(timeStamp);
								report_comment.setText("");

								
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
				
				// The upload comes first; if it fails the method returns before the post, leaving
				// jsonObj null so onPostExecute reports server not reachable.
				if(bitmapStatus)
				{	
					if (!uploadFile(file)) {
						return null;
					}
					filename = file.getName();
				}

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("public_upload", "upload_data"));
				nameValuePairs.add(new BasicNameValuePair("username", report_name.getText().toString()));
				// getSelectedItem returns the position from MyArrayAdapter.getItem, so toString
				// and valueOf turn it back into an index: the third area gives "2" and
				// arrList.get(2).
				nameValuePairs.add(new BasicNameValuePair("place", arrList.get(Integer.valueOf(userArea.getSelectedItem().toString()))));
				nameValuePairs.add(new BasicNameValuePair("image_id", filename));
				nameValuePairs.add(new BasicNameValuePair("comment", report_comment.getText().toString()));

				
				try {
					// A failed request leaves jsonObj null, shown as server not reachable.
					jsonObj = Webservice
							.makeHttpConnection(
									"http://reports.example/dengue/web_services.php?",
									nameValuePairs);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				return null;

			}

		}
	


		/**
		 * Fetches the area names once at start and installs the spinner adapter after they arrive.
		 */
		private class AsyncGND extends AsyncTask<String, Void, Boolean> {

			private ProgressDialog dialog;
			private String jsonObj;

			private Context context;

			public AsyncGND(PublicReport ls) {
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
			protected void onPostExecute(Boolean result) {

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
						// The area array comes as a string under getGndList and is parsed again;
						// each entry's gndName is appended to arrList in order.
						String res = jsonObject.getString("getGndList");
						JSONArray jarr = new JSONArray(res);
						for (int c = 0; c < jarr.length(); c++) {
							JSONObject jObj = jarr.getJSONObject(c);
							String area = jObj.getString("gndName");
							arrList.add(area);
									
						}

						// The adapter is set only after arrList is filled; when the reply fails,
						// the spinner has no adapter and the send check finds no selected item.
						MyArrayAdapter ma = new MyArrayAdapter(
								PublicReport.this);
						userArea.setAdapter(ma);

					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "Invalid response from Server",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected Boolean doInBackground(String... args) {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// This parameter alone asks the service for the area list.
				nameValuePairs.add(new BasicNameValuePair("getGnd", "getGnd"));
				try {

					jsonObj = Webservice
							.makeHttpConnection(
									"http://reports.example/dengue/web_services.php?",
									nameValuePairs);

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				return null;

			}

		}

	// ****************Adapter For Area (SPINNER)***********************************************************************
			private class MyArrayAdapter extends BaseAdapter {
				private LayoutInflater mInflater;

				public MyArrayAdapter(PublicReport con) {
					mInflater = LayoutInflater.from(con);
				}

				/**
				 * Reads arrList live, so the count follows whatever AsyncGND has added.
				 */
				public int getCount() {
					return arrList.size();
				}

				/**
				 * Returns the position itself, not the name; Async relies on this to look the name
				 * up in arrList.
				 */
				public Object getItem(int position) {
					return position;
				}

				public long getItemId(int position) {
					return position;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					ListContent holder_sub;
					View v = convertView;
					// Inflates and tags a holder only for a new row; recycled rows reuse the
					// stored TextView.
					if (v == null) {

						v = mInflater.inflate(R.layout.my_spinner_style, null);
						holder_sub = new ListContent();

						holder_sub.name = (TextView) v
								.findViewById(R.id.textView1);

						v.setTag(holder_sub);

					} else {
						holder_sub = (ListContent) v.getTag();
					}

					// Uses custom_font as it is when the row is drawn, which is the regular face
					// last set by NavigationBar or Logout.
					holder_sub.name.setTypeface(custom_font);
					holder_sub.name.setText(arrList.get(position));

					return v;
				}
			}

			/**
			 * Holds the row's TextView so getView skips findViewById on recycled rows.
			 */
			static class ListContent {

				TextView name;
			}
}
