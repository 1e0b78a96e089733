package com.briviro.dengueta.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.briviro.dengueta.lk.util.Webservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens under Robolectric against the stand-in service. */
final class Screens {

	static final String SERVICE = "http://api.example/dengue/web_services.php?";
	private static int serial = (int) (System.nanoTime() % 100000);

	/** A name no earlier test used, so tests share the stand-in's data without clashing. */
	static String unique(String name) {
		return name + (++serial);
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that an intent started by the app names. */
	static Activity follow(Intent intent) throws Exception {
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent);
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static Intent waitForStart(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	static void waitForToast(final String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		assertNotNull(activity.findViewById(id));
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in on the launcher screen and opens the screen it starts. */
	static Activity login(String name, String password) throws Exception {
		Admin admin = open(Admin.class);
		type(admin, R.id.username, name);
		type(admin, R.id.password, password);
		click(admin, R.id.login_btn);
		return follow(waitForStart(admin));
	}

	/** A test's steps. */
	interface Steps {
		void run() throws Exception;
	}

	/**
	 * Runs the steps while the app's connections that fail() picks fail as if their host were out
	 * of reach; returns the addresses of every connection opened meanwhile.
	 */
	static List<URI> connections(Predicate<URI> fail, Steps steps) throws Exception {
		final ProxySelector normal = ProxySelector.getDefault();
		final List<URI> seen = new CopyOnWriteArrayList<URI>();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				seen.add(uri);
				if (fail.test(uri)) {
					throw new UncheckedIOException(new NoRouteToHostException(uri.toString()));
				}
				return normal.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				normal.connectFailed(uri, address, e);
			}
		});
		try {
			steps.run();
		} finally {
			ProxySelector.setDefault(normal);
		}
		return seen;
	}

	/** Runs the steps with the web service out of reach. */
	static void offline(Steps steps) throws Exception {
		connections(uri -> uri.getScheme().startsWith("http"), steps);
	}

	/** Fails unless every web request of the steps went over HTTPS. */
	static void overHttps(Steps steps) throws Exception {
		assertEquals("[https]", connections(uri -> false, steps).stream().map(URI::getScheme)
				.filter(scheme -> scheme.startsWith("http")).distinct().collect(Collectors.toList())
				.toString());
	}

	/** Sends a request straight to the stand-in, to set up data that a test starts from. */
	static String request(String... fields) throws Exception {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		return Webservice.makeHttpConnection(SERVICE, pairs);
	}

	static void createUser(String name, String role, String area) throws Exception {
		request("insert_user", "insert_user", "role", role, "username", name, "phone", "0771234567",
				"email", "user@mail.example", "password", "secret1", "c_password", "secret1",
				"area", area);
	}

	static void addPatient(String hospital, String name, String gnd) throws Exception {
		request("add_patient", "add_patient", "hospital_name", hospital, "patient_name", name,
				"age", "30", "gnd", gnd, "address", "12 Lake Road", "place", "Home");
	}
}
