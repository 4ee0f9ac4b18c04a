/*
 * Checks the contact sync under Robolectric: what ContactDatabase stores, which numbers reach the
 * local server and which rows get flagged. startStandIns, also used by MainActivityTest, registers
 * four contacts, writes the server address and login to default preferences, and counts
 * AsyncTasks. finishTasks then waits for those tasks.
 */
package com.vx.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.vx.db.ContactDatabase;
import com.vx.stubs.AppServer;
import com.vx.stubs.ContactsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	public static final String APP_CONTACTS = "MoSIP";
	Context context = RuntimeEnvironment.getApplication();
	AppServer server;

	/**
	 * Static so that the executor lambda and finishTasks share one count; it rises when a task is
	 * handed over and falls when its run ends.
	 */
	static final AtomicInteger runningTasks = new AtomicInteger();

	// the contacts store and server stand-ins, with two subscribers among four contacts;
	// the AsyncTasks started from here on are counted while they run
	public static AppServer startStandIns(Context actx, String apassword) throws Exception {
		// Every AsyncTask executed from here on goes through this executor, which runs it on
		// AsyncTask's serial executor, one task at a time off the main thread.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					// Decrementing in finally keeps the count right when a task throws, so
					// finishTasks does not wait until it fails.
					runningTasks.decrementAndGet();
				}
			});
		});
		ContactsStore store = Robolectric.setupContentProvider(ContactsStore.class,
				ContactsContract.AUTHORITY);
		// The sync test expects these numbers cleaned to 491511234567, 01715550101 and
		// 4917155501010, of which Bob's and Dave's are subscribers; Eve's 12345 is never sent.
		store.add("1", "Bob", true, "+49 151 1234567");
		store.add("2", "Alice", true, "0171 5550101");
		store.add("3", "Dave", true, "0049-171-555-01010");
		store.add("4", "Eve", true, "12345");
		// The account password is fixed at "secret" and only apassword goes into api_pwd, so any
		// other value gets each sync refused while the server still records its numbers.
		AppServer server = new AppServer("user", "secret", "491511234567", "4917155501010");
		PreferenceManager.getDefaultSharedPreferences(actx).edit()
				.putString("api_url", server.url()).putString("api_usr", "user")
				.putString("api_pwd", apassword).commit();
		return server;
	}

	// runs the started AsyncTasks to their end, onPostExecute included
	public static void finishTasks() throws InterruptedException {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		// Polls up to 1000 rounds, 10 ms apart, so at least ten seconds in all. Each round idles
		// the main looper so that callbacks posted from background tasks run, and the method
		// returns once no task is counted and the looper is idle.
		for (int i = 0; i < 1000; i++) {
			mainLooper.idle();
			if (runningTasks.get() == 0 && mainLooper.isIdle())
				return;
			Thread.sleep(10);
		}
		fail("the tasks did not end");
	}

	private void sync() throws InterruptedException {
		ContactManager.getInstance().getContacts(context, APP_CONTACTS);
		finishTasks();
	}

	private static HashSet<String> set(Collection<String> aitems) {
		return new HashSet<String>(aitems);
	}

	@Before
	public void setUp() throws Exception {
		server = startStandIns(context, "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncStoresSubscribersAndSendsCleanedNumbers() throws Exception {
		sync();
		ContactDatabase db = new ContactDatabase(context);
		assertEquals(set(Arrays.asList("491511234567", "4917155501010")), set(db.getAppNumbers()));
		HashSet<String> sent = set(Arrays.asList("491511234567", "01715550101", "4917155501010"));
		assertEquals(sent, set(db.getCheckedNumbers()));
		assertEquals(sent, set(server.received));
	}

	@Test
	public void secondSyncSendsNoCheckedNumber() throws Exception {
		sync();
		server.received.clear();
		sync();
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void refusedNumbersAreSentAgainOnTheNextSync() throws Exception {
		server.stop();
		// A refused sync must leave the numbers unchecked, because the next sync, with the right
		// password, sends all three again.
		server = startStandIns(context, "wrong");
		sync();
		assertEquals(3, server.received.size());
		assertTrue(new ContactDatabase(context).getAppNumbers().isEmpty());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_pwd", "secret").commit();
		sync();
		assertEquals(6, server.received.size());
		assertEquals(2, new ContactDatabase(context).getAppNumbers().size());
	}

	@Test
	public void subscribersRowsAreFlaggedAfterSync() throws Exception {
		// The rows are taken before the sync ends, and the flag is read from these same maps
		// afterwards, so the test expects the sync to mark them in place.
		ArrayList<HashMap<String, String>> rows = ContactManager.getInstance()
				.getContactRows(context, APP_CONTACTS);
		finishTasks();
		ArrayList<String> flagged = new ArrayList<String>();
		for (HashMap<String, String> row : rows)
			if ("true".equals(row.get("imagevisible")))
				flagged.add(row.get("nameView"));
		assertEquals(4, rows.size());
		assertEquals("+49 151 1234567", rows.get(1).get("numberView"));
		assertEquals(Arrays.asList("Bob", "Dave"), flagged);
	}

	@Test
	public void appContactsAreTheSubscribers() throws Exception {
		sync();
		ArrayList<ContactItem> contacts = ContactManager.getInstance().getContacts(context, APP_CONTACTS);
		finishTasks();
		assertEquals(2, contacts.size());
		assertEquals("Bob", contacts.get(0).getName());
		assertEquals("+49 151 1234567", contacts.get(0).getNumber());
		assertEquals("Dave", contacts.get(1).getName());
	}
}
