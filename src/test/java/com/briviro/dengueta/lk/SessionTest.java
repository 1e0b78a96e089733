/*
 * Tests logout confirmation on each home screen, recovery from an uncaught exception, the download
 * service started on connectivity changes, offline toasts on the list screens, and that every
 * activity in the manifest opens. Screens are built directly with open or an ActivityController.
 * Dialogs are answered through ShadowDialog, and started services and registered receivers are
 * read from the application's shadow.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Logout, crash recovery, network changes; and every screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void everyHomeScreenAsksBeforeLoggingOut() throws Exception {
		// These five screens log out from the menu: answering no keeps the screen, the back key
		// asks again, and yes opens the login screen.
		Activity[] homes = { open(AdminView.class), open(Hospital.class), open(PHIDashboard.class),
				open(HeatMap.class), open(PublicReport.class) };
		for (Activity home : homes) {
			shadowOf(home).clickMenuItem(R.id.action_logout);
			answer(home, R.id.btn_no);
			assertNull(shadowOf(home).getNextStartedActivity());
			home.onBackPressed();
			answerYes(home);
		}
		// The MOH dashboard asks on back and has a logout button instead of the menu item.
		MOHDashboard moh = open(MOHDashboard.class);
		moh.onBackPressed();
		answer(moh, R.id.btn_no);
		click(moh, R.id.logout);
		answerYes(moh);
		ViewReport reports = open(ViewReport.class);
		shadowOf(reports).clickMenuItem(R.id.action_logout);
		answerYes(reports);
	}

	private static void answerYes(Activity home) {
		answer(home, R.id.btn_yes);
		assertEquals(Admin.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The latest dialog must be showing, named by the screen in the failure message, and must
	 * close after the click.
	 */
	private static void answer(Activity home, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(home.getClass().getSimpleName(), dialog.isShowing());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void crashReturnsToTheLoginScreen() {
		Hospital hospital = open(Hospital.class);
		// The handler installed when the screen opened must restart the login screen and log the
		// crash at error level under ExceptionHandler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"),
				new IllegalStateException("boom"));
		Intent next = shadowOf(hospital).getNextStartedActivity();
		assertEquals(Admin.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ExceptionHandler").get(0).type);
	}

	@Test
	public void connectingStartsTheDownloadServiceOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Activity> type : new Class[] { MOHDashboard.class, ViewReport.class }) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity screen = controller.get();
			// Drains services started on opening, so only starts caused by the broadcasts below
			// are counted.
			while (shadowOf(app).getNextStartedService() != null) {
				// the services the screens started when they opened
			}
			long registered = displayReceivers(app);
			// Two connectivity broadcasts must give exactly one service start and one more
			// BROADCAST_ACTION receiver.
			for (int i = 0; i < 2; i++) {
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				waitUntil(() -> true);
			}
			assertEquals(BroadcastService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertNull(screen.getClass().getSimpleName(), shadowOf(app).getNextStartedService());
			assertEquals(registered + 1, displayReceivers(app));
			// After destroy, no receiver whose class is nested in the screen's class may stay
			// registered.
			controller.pause().stop().destroy();
			assertTrue(shadowOf(app).getRegisteredReceivers().stream()
					.noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == type));
		}
	}

	@Test
	public void listsTellWhenTheServiceIsOutOfReach() throws Exception {
		offline(() -> {
			for (Class<? extends Activity> type : new Class[] { MOHDashboard.class,
					PHIDashboard.class, ViewReport.class }) {
				// A reset per screen makes each wait match that screen's own toast.
				ShadowToast.reset();
				open(type);
				waitForToast("Server not reachable");
			}
		});
	}

	/**
	 * Counts registered receivers whose filter includes BROADCAST_ACTION.
	 */
	private static long displayReceivers(Application app) {
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(BroadcastService.BROADCAST_ACTION)).count();
	}

	@Test
	public void everyScreenOfTheManifestOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			// Every screen gets an Id of 1 and an empty Json array.
			Intent intent = new Intent().putExtra("Id", "1").putExtra("Json", "[]");
			Activity screen = open(Class.forName(info.name).asSubclass(Activity.class), intent);
			// The sleep lets background work finish before a looper pass delivers its results; a
			// screen that finished has failed to open.
			Thread.sleep(300);
			waitUntil(() -> true);
			assertFalse(info.name, screen.isFinishing());
		}
	}
}
