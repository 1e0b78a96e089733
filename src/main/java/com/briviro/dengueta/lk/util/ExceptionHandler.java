package com.briviro.dengueta.lk.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.briviro.dengueta.lk.Admin;

/**
 * The default handler for uncaught exceptions: logs the exception and returns to the login
 * screen in a new task, then ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity myContext;

	public ExceptionHandler(Activity context) {
		myContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		Log.e("ExceptionHandler", "Uncaught exception in " + thread.getName(), exception);
		Intent intent = new Intent(myContext, Admin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		myContext.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
