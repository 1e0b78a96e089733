/*
 * Robolectric tests of AdminView's user list and of CreateUser. Users are created, then shown with
 * their role and area. Each created user must log in, and the area spinner must follow the chosen
 * role. The helpers at the end choose a role, pick an area by its text, fill the form and search
 * the list's rows for a text.
 */
package com.briviro.dengueta.lk;

import static com.briviro.dengueta.lk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briviro.dengueta.lk.util.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The admin's user list, and creating users. */
@RunWith(RobolectricTestRunner.class)
public class AdminUsersTest {

	@Test
	public void adminSeesTheUsersWithRoleAndArea() throws Exception {
		String officer = unique("officer");
		String authority = unique("authority");
		createUser(officer, "MOH Officer", "Colombo MOH");
		createUser(authority, "Health Authority", "");
		final ListView list = (ListView) login("admin", "admin123").findViewById(R.id.listview);
		// The list is filled by the task that onResume starts, so the test waits until an adapter
		// is set.
		waitUntil(() -> list.getAdapter() != null);
		// Rows are matched on the exact "Name : " text that each list row shows.
		View officerRow = row(list, "Name : " + officer);
		assertEquals("Role : MOH Officer", text(officerRow, R.id.userRole));
		assertEquals("Area : Colombo MOH", text(officerRow, R.id.type));
		// An empty area must hide the row's area view instead of showing "Area : ".
		assertEquals(View.GONE, row(list, "Name : " + authority).findViewById(R.id.type)
				.getVisibility());
	}

	@Test
	public void createdUserLogsInToTheRolesScreenWithItsArea() throws Exception {
		AdminView admin = (AdminView) login("admin", "admin123");
		// Fires onOptionsItemSelected with action_create, which starts CreateUser.
		shadowOf(admin).clickMenuItem(R.id.action_create);
		CreateUser create = (CreateUser) follow(shadowOf(admin).getNextStartedActivity());
		// Position 2 is the role whose user later lands on MOHDashboard.
		chooseRole(create, 2);
		assertEquals("Maharagama MOH", chooseArea(create, "Maharagama MOH"));
		String name = unique("moh");
		fill(create, name, "pw12345", "pw12345", "moh@Health.gov.lk");
		overHttps(() -> {
			click(create, R.id.create_btn);
			waitForToast("User created successfully");
		});
		// A successful creation clears the name field.
		assertEquals("", ((EditText) create.findViewById(R.id.name)).getText().toString());

		assertEquals(MOHDashboard.class, login(name, "pw12345").getClass());
		assertEquals("Maharagama MOH", GlobalData.getInstance().getArea());

		// Choosing the role again leaves no area selected, so the first click must toast; once the
		// area is set, the same name is refused.
		fill(create, name, "pw12345", "pw12345", "moh@mail.example");
		chooseRole(create, 2);
		click(create, R.id.create_btn);
		assertEquals("Please Select the Area", ShadowToast.getTextOfLatestToast());
		chooseArea(create, "Maharagama MOH");
		click(create, R.id.create_btn);
		waitForToast("User name already taken");
	}

	@Test
	public void areaListFollowsTheRole() throws Exception {
		CreateUser create = open(CreateUser.class);
		chooseRole(create, 3);
		assertEquals("Kirulapone PHI", chooseArea(create, "Kirulapone PHI"));
		chooseRole(create, 4);
		assertEquals("Pannipitiya", chooseArea(create, "Pannipitiya"));
		chooseRole(create, 1);
		// Position 1, used for authority users, needs no area, so the area layout is hidden.
		assertEquals(View.GONE, create.findViewById(R.id.areaLayout).getVisibility());
	}

	@Test
	public void createUserChecksItsFields() {
		CreateUser create = open(CreateUser.class);
		fill(create, "someone", "pw12345", "pw12345", "someone@mail.example");
		click(create, R.id.create_btn);
		// With no role chosen, the role check fires even though every other field is valid.
		assertEquals("Please Select your role", ShadowToast.getTextOfLatestToast());

		chooseRole(create, 1);
		fill(create, "", "pw12345", "other", "someone@mail");
		click(create, R.id.create_btn);
		// This one click triggers the password toast and both field errors, so validation does not
		// stop at the first bad field.
		assertEquals("Please Check Password", ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) create.findViewById(R.id.name)).getError());
		assertNotNull(((EditText) create.findViewById(R.id.email)).getError());
		assertNull(shadowOf(create).getNextStartedActivity());
	}

	@Test
	public void createUserTellsWhenTheServiceIsOutOfReach() throws Exception {
		CreateUser create = open(CreateUser.class);
		offline(() -> {
			// Offline, picking role 2 fails while fetching its areas. Role 1 needs no area, so
			// there the create request itself fails.
			chooseRole(create, 2);
			waitForToast("Server not reachable");
			ShadowToast.reset();
			chooseRole(create, 1);
			fill(create, unique("authority"), "pw12345", "pw12345", "a@mail.example");
			click(create, R.id.create_btn);
			waitForToast("Server not reachable");
		});
	}

	private static void chooseRole(CreateUser create, int position) {
		((Spinner) create.findViewById(R.id.userRole)).setSelection(position);
		// Setting the selection alone loads nothing; pressing the role button applies the choice.
		click(create, R.id.userRole_btn);
	}

	/** Waits for the area list and selects the given area; returns the area shown. */
	private static String chooseArea(CreateUser create, String area) throws Exception {
		final Spinner areas = (Spinner) create.findViewById(R.id.userArea);
		assertEquals(View.VISIBLE, create.findViewById(R.id.areaLayout).getVisibility());
		// Waits for more than one entry, so a list holding only its first entry does not count as
		// loaded.
		waitUntil(() -> areas.getAdapter().getCount() > 1);
		for (int i = 0; i < areas.getAdapter().getCount(); i++) {
			// Each entry's view is built afresh with getView and read through textView1.
			TextView item = (TextView) areas.getAdapter().getView(i, null, areas)
					.findViewById(R.id.textView1);
			if (item.getText().toString().equals(area)) {
				areas.setSelection(i);
				return item.getText().toString();
			}
		}
		// null when no entry matches, which makes the caller's assertEquals fail.
		return null;
	}

	private static void fill(CreateUser create, String name, String password, String confirm,
			String email) {
		type(create, R.id.name, name);
		type(create, R.id.password, password);
		type(create, R.id.cpassword, confirm);
		type(create, R.id.email, email);
		type(create, R.id.phoneno, "0771234567");
	}

	/**
	 * Builds each row afresh through the adapter and searches its whole view tree; throws
	 * AssertionError when no row has the text.
	 */
	static View row(ListView list, String firstText) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, firstText)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + firstText);
	}

	/**
	 * Depth-first search that matches the whole text of a TextView exactly.
	 */
	private static boolean find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (find(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
