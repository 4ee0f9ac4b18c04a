/*
 * Checks that DeviceContactProvider lists contacts in the store's name order, each with its id,
 * name and number as stored.
 */
package com.vx.contacts;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;

import com.vx.stubs.ContactsStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceContactProviderTest {

	@Test
	public void listsContactsWithNumbersAndNames() {
		ContactsStore store = Robolectric.setupContentProvider(ContactsStore.class,
				ContactsContract.AUTHORITY);
		store.add("1", "Bob", true, "+49 151 1234567");
		store.add("2", "Alice", true, "0171-555 0101");
		// Carl has no phone flag and no number, and contact 4 has no name; the test expects both
		// to be left out, leaving Alice then Bob.
		store.add("3", "Carl", false);
		store.add("4", null, true, "0172 5550102");

		ArrayList<ContactItem> contacts = DeviceContactProvider.getInstance()
				.getContacts(RuntimeEnvironment.getApplication(), "Native");

		assertEquals(2, contacts.size());
		assertEquals("2", contacts.get(0).getContactId());
		assertEquals("Alice", contacts.get(0).getName());
		// The number keeps its dashes and spaces; no cleaning happens here.
		assertEquals("0171-555 0101", contacts.get(0).getNumber());
		assertEquals("1", contacts.get(1).getContactId());
		assertEquals("Bob", contacts.get(1).getName());
		assertEquals("+49 151 1234567", contacts.get(1).getNumber());
	}
}
