package com.briviro.dengueta.lk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.briviro.dengueta.lk.util.ExceptionHandler;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A screen around a map: sets the layout of getLayoutId(), gets the map from its MapFragment and
 * calls startDemo() once the map is ready. It runs BroadcastService while it is shown, so a
 * chosen download is fetched.
 */
public abstract class BaseActivity extends Activity implements OnMapReadyCallback {

	Typeface custom_font;
	private GoogleMap mMap;
	private Intent intent;

	protected abstract int getLayoutId();

	protected abstract void startDemo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(getLayoutId());
		intent = new Intent(this, BroadcastService.class);
		((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		if (mMap == null) {
			mMap = map;
			startDemo();
		}
	}

	protected GoogleMap getMap() {
		return mMap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopService(intent);
	}
}
