/*
 * Publishes the application through a static instance and lazily builds one Volley image loader
 * with a small in-memory bitmap cache. getInstance returns null until onCreate has run.
 */
package com.briviro.dengueta.lk.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the Volley request queue and image loader that ReportAdapter uses.
 */
public class AppController extends Application {

	private static AppController mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		// The queue and the loader are made together on the first call and reused after that.
		if (mImageLoader == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
			// LruCache's default sizeOf counts entries, so at most 20 bitmaps are kept whatever
			// their size, and the least recently used is evicted first.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
			mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}
}
