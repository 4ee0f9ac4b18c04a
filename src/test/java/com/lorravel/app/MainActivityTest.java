/*
 * Starts MainActivity under Robolectric with the four contacts and the local server set up by
 * ContactManagerTest.startStandIns. It checks both start paths: permission granted beforehand, and
 * permission granted after the request. The server is stopped after each test.
 */
package com.lorravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.vx.contacts.ContactManagerTest;
import com.vx.stubs.AppServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the app's start in its host here, Robolectric, with the contacts store and server stand-ins
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	AppServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactManagerTest.startStandIns(app, "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the row's view and reads one TextView, so the test checks what SimpleAdapter binds,
	 * not only the row map.
	 */
	private static String text(ListView alist, int aposition, int aid) {
		return ((TextView) alist.getAdapter().getView(aposition, null, alist).findViewById(aid))
				.getText().toString();
	}

	@Test
	public void listsContactsAndFlagsSubscribersOnceSynced() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ListView list = Robolectric.setupActivity(MainActivity.class).getListView();
		// The list is complete before any task has run; Bob at position 1 follows the store's name
		// order of Alice, Bob, Dave, Eve.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Bob", text(list, 1, android.R.id.text1));
		assertEquals("+49 151 1234567", text(list, 1, android.R.id.text2));
		ContactManagerTest.finishTasks();
		// The flag appears in Bob's row map only once the tasks finish; Alice's number 0171
		// 5550101 is not a subscriber, so her row has none.
		assertEquals("true", ((Map<?, ?>) list.getAdapter().getItem(1)).get("imagevisible"));
		assertNull(((Map<?, ?>) list.getAdapter().getItem(0)).get("imagevisible"));
	}

	@Test
	public void asksForContactsAndListsThemOnceGranted() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(Manifest.permission.READ_CONTACTS,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(activity.getListAdapter());
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The request code comes from the recorded request, so it matches the activity's own.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(4, activity.getListAdapter().getCount());
		ContactManagerTest.finishTasks();
	}
}
