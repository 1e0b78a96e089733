/*
 * Robolectric tests of logging in, password recovery and public registration. They drive the real
 * screens through the Screens helpers (open, type, click, follow, waitForStart, waitForToast,
 * login, createUser). Some cases are wrapped in overHttps or offline blocks. Each case checks the
 * toast text, the field errors, or whether a screen was started.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.briviro.dengueta.lk.util.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in, recovering a password, registering as a public user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * roles and screens are parallel arrays. For example, index 2, "MOH Officer" with area
	 * "Colombo MOH", must open MOHDashboard.
	 */
	@Test
	public void loginOpensEachRolesHomeScreen() throws Exception {
		// The built-in admin account must land on AdminView.
		assertEquals(AdminView.class, login("admin", "admin123").getClass());
		String[][] roles = { { "PHI", "Kirulapone PHI" }, { "Health Authority", "" },
				{ "MOH Officer", "Colombo MOH" }, { "Hospital", "Narahenpita" },
				{ "Public", "" } };
		Class<?>[] screens = { PHIDashboard.class, HeatMap.class, MOHDashboard.class,
				Hospital.class, PublicReport.class };
		for (int i = 0; i < roles.length; i++) {
			String name = unique("user");
			createUser(name, roles[i][0], roles[i][1]);
			Admin admin = open(Admin.class);
			type(admin, R.id.username, name);
			type(admin, R.id.password, "secret1");
			click(admin, R.id.login_btn);
			// Robolectric records the started intent instead of running the screen, so the test
			// compares its component name.
			assertEquals(screens[i].getName(), waitForStart(admin).getComponent().getClassName());
			assertEquals(name, GlobalData.getInstance().getUserName());
			// For Health Authority and Public the expected area is "", so the login must store an
			// empty area, not null.
			assertEquals(roles[i][1], GlobalData.getInstance().getArea());
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Admin admin = open(Admin.class);
		type(admin, R.id.username, "admin");
		type(admin, R.id.password, "wrong");
		// The login click and the wait for the toast both run inside overHttps; the toast text
		// must match exactly.
		overHttps(() -> {
			click(admin, R.id.login_btn);
			waitForToast("Incorrect Username & password");
		});
		// No started intent means the user stays on the login screen.
		assertNull(shadowOf(admin).getNextStartedActivity());
	}

	@Test
	public void emptyLoginFieldsSendNoRequest() {
		Admin admin = open(Admin.class);
		click(admin, R.id.login_btn);
		assertNotNull(((EditText) admin.findViewById(R.id.username)).getError());
		assertNotNull(((EditText) admin.findViewById(R.id.password)).getError());
		// Field errors with no toast and no started screen show that validation stopped the login
		// before any request.
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(admin).getNextStartedActivity());
	}

	@Test
	public void noNetworkStopsTheLogin() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectionDetector report false. The toast is read right
		// after the click, so the check must happen before any background work.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Admin admin = open(Admin.class);
		type(admin, R.id.username, "admin");
		type(admin, R.id.password, "admin123");
		click(admin, R.id.login_btn);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordRecoveryToastsTheAnswerAndReturns() throws Exception {
		Admin admin = open(Admin.class);
		admin.findViewById(R.id.forgotpassword).performClick();
		// follow turns the intent recorded by Admin into a running Forgotpassword screen.
		Forgotpassword forgot = (Forgotpassword) follow(shadowOf(admin).getNextStartedActivity());
		type(forgot, R.id.userEmail, "admin@dengue.example");
		click(forgot, R.id.sendbtn);
		assertEquals(Admin.class.getName(), waitForStart(forgot).getComponent().getClassName());
		// A known address returns to Admin with a toast containing "sent"; the same screen is
		// reused for the unknown address below.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("sent"));

		type(forgot, R.id.userEmail, "nobody@mail.example");
		click(forgot, R.id.sendbtn);
		waitForToast("This e-mail address is not registered");
	}

	@Test
	public void malformedRecoveryEmailIsRefused() {
		Forgotpassword forgot = open(Forgotpassword.class);
		click(forgot, R.id.sendbtn);
		// An empty email gives no toast.
		assertNull(ShadowToast.getLatestToast());
		type(forgot, R.id.userEmail, "not-an-email");
		// An address with no @ gives the "Check your Email Id" toast instead.
		click(forgot, R.id.sendbtn);
		assertEquals("Check your Email Id", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(forgot).getNextStartedActivity());
	}

	@Test
	public void registeredPublicUserCanLogIn() throws Exception {
		Admin admin = open(Admin.class);
		admin.findViewById(R.id.clickhere).performClick();
		PublicRegister register = (PublicRegister) follow(shadowOf(admin).getNextStartedActivity());
		String name = unique("citizen");
		fillRegistration(register, name, "pw12345", "pw12345", "Citizen@health.gov.lk");
		overHttps(() -> {
			click(register, R.id.create_btn);
			Intent back = waitForStart(register);
			assertEquals(Admin.class.getName(), back.getComponent().getClassName());
		});
		assertEquals("Registered Successfully", ShadowToast.getTextOfLatestToast());
		// The same name with a different email must be refused, and nothing may be started.
		fillRegistration(register, name, "pw12345", "pw12345", "citizen@mail.example");
		click(register, R.id.create_btn);
		waitForToast("User name already taken");
		assertNull(shadowOf(register).getNextStartedActivity());

		// The freshly registered account must log in to PublicReport.
		assertEquals(PublicReport.class, login(name, "pw12345").getClass());
	}

	@Test
	public void registrationChecksItsFields() {
		PublicRegister register = open(PublicRegister.class);
		click(register, R.id.create_btn);
		assertNotNull(((EditText) register.findViewById(R.id.name)).getError());
		assertNotNull(((EditText) register.findViewById(R.id.phoneno)).getError());

		// Different password and confirm give a toast rather than a field error.
		fillRegistration(register, "x", "one", "two", "x@mail.example");
		click(register, R.id.create_btn);
		assertEquals("Please Check Password", ShadowToast.getTextOfLatestToast());

		// "x@mail" has no dot, so the email field gets an error and nothing is started.
		fillRegistration(register, "x", "one", "one", "x@mail");
		click(register, R.id.create_btn);
		assertNotNull(((EditText) register.findViewById(R.id.email)).getError());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void accountScreensTellWhenTheServiceIsOutOfReach() throws Exception {
		Admin admin = open(Admin.class);
		type(admin, R.id.username, "admin");
		type(admin, R.id.password, "admin123");
		Forgotpassword forgot = open(Forgotpassword.class);
		type(forgot, R.id.userEmail, "admin@dengue.example");
		PublicRegister register = open(PublicRegister.class);
		fillRegistration(register, unique("citizen"), "pw12345", "pw12345", "c@mail.example");
		// screens and buttons are parallel arrays: each screen is pressed with its own submit
		// button.
		Activity[] screens = { admin, forgot, register };
		int[] buttons = { R.id.login_btn, R.id.sendbtn, R.id.create_btn };
		offline(() -> {
			for (int i = 0; i < screens.length; i++) {
				// Cleared before each click, so waitForToast cannot pass on the previous screen's
				// toast.
				ShadowToast.reset();
				click(screens[i], buttons[i]);
				waitForToast("Server not reachable");
				assertNull(shadowOf(screens[i]).getNextStartedActivity());
			}
		});
	}

	private static void fillRegistration(PublicRegister register, String name, String password,
			String confirm, String email) {
		type(register, R.id.name, name);
		type(register, R.id.password, password);
		type(register, R.id.cpassword, confirm);
		type(register, R.id.email, email);
		// The phone number is fixed, so only the fields passed in vary between cases.
		type(register, R.id.phoneno, "0771234567");
	}
}
