package com.vx.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;

/*
 * Stand-in for the phone's contacts store (authority com.android.contacts), which
 * Robolectric lacks. Register it with Robolectric.setupContentProvider(ContactsStore.class,
 * ContactsContract.AUTHORITY) and add contacts. It answers the contacts by display name,
 * the phone numbers (all, or one contact's for "contact_id = ?") and the phone lookup
 * of a number.
 */
public class ContactsStore extends ContentProvider {

	private final ArrayList<String[]> contacts = new ArrayList<String[]>(); // id, name, has phone
	private final ArrayList<String[]> phones = new ArrayList<String[]>(); // contact id, number

	public void add(String aid, String aname, boolean ahasPhone, String... anumbers) {
		contacts.add(new String[] { aid, aname, ahasPhone ? "1" : "0" });
		for (String number : anumbers)
			phones.add(new String[] { aid, number });
	}

	// the digits of a number, a leading 00 dropped
	private static String digits(String anumber) {
		String digits = anumber.replaceAll("[^0-9]", "");
		return digits.startsWith("00") ? digits.substring(2) : digits;
	}

	/**
	 * Projection and sort order are ignored here, unlike the platform provider: the columns are
	 * fixed, and contacts always come sorted by name, case-insensitive, with nulls first.
	 */
	@Override
	public Cursor query(Uri auri, String[] aprojection, String aselection,
			String[] aselectionArgs, String asortOrder) {
		String table = auri.getPathSegments().get(0);
		if (table.equals("contacts")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID,
					Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			contacts.stream().sorted(Comparator.comparing((String[] c) -> c[1],
					Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))).forEach(cursor::addRow);
			return cursor;
		}
		if (table.equals("data")) {
			// Other selections throw here, while the platform provider accepts any SQL selection.
			if (aselection != null && !aselection.equals(Phone.CONTACT_ID + " = ?"))
				throw new IllegalArgumentException(aselection);
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER });
			for (String[] phone : phones)
				if (aselection == null || phone[0].equals(aselectionArgs[0]))
					cursor.addRow(phone);
			return cursor;
		}
		if (table.equals("phone_lookup")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			String number = digits(auri.getLastPathSegment());
			phones.stream().filter(p -> digits(p[1]).equals(number)).map(p -> p[0]).distinct()
					.forEach(id -> cursor.addRow(new Object[] { id }));
			return cursor;
		}
		throw new IllegalArgumentException(auri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri auri) {
		return null;
	}

	/**
	 * Writes do nothing in this stub (null, 0, 0), unlike the platform provider.
	 */
	@Override
	public Uri insert(Uri auri, ContentValues avalues) {
		return null;
	}

	@Override
	public int delete(Uri auri, String aselection, String[] aselectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri auri, ContentValues avalues, String aselection, String[] aselectionArgs) {
		return 0;
	}
}
