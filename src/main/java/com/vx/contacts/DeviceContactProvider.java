/*
 * Reads the device's contacts through the Android contacts provider. getContacts lists each
 * contact that has a display name and a phone number, sorted by localized name. It fills in the
 * number with one extra query per contact through queryPhoneNumber. Only the "Native" type returns
 * entries; getContactRows returns null, and the other methods do nothing.
 */
package com.vx.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceContactProvider implements ContactProvider {

	private DeviceContactProvider() {
	}

	private static String[] phoneNumbers, contactNames;

	

	/**
	 * Walks every phone row for the contact and returns the last number in cursor order; it
	 * returns "" when there are no rows or the cursor is null.
	 */
	private String queryPhoneNumber(Context actx, String contact_id) {
		String phoneNumber = "";
		Cursor phoneNum = actx.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contact_id }, null);
		// These static arrays are only sized here, to the row count when a contact has more than
		// one number.
		if (phoneNum != null && phoneNum.getCount() > 1) {
			phoneNumbers = new String[phoneNum.getCount()];
			contactNames = new String[phoneNum.getCount()];
		}
		if (phoneNum != null) {
			while (phoneNum.moveToNext()) {
				phoneNumber = phoneNum.getString(phoneNum
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
		}
		if (phoneNum != null)
			phoneNum.close();
		return phoneNumber;

	}



	static ContactProvider INSTANCE = new DeviceContactProvider();

	public static ContactProvider getInstance() {

		return INSTANCE;
	}

	@Override
	public ArrayList<ContactItem> getContacts(Context actx, String atype) {
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		boolean isNative=atype.equalsIgnoreCase("Native");
		try {
			if (isNative) {

				Cursor contacts = actx.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, null,
						null,
						ContactsContract.Contacts.DISPLAY_NAME
								+ " COLLATE LOCALIZED ASC");
				if (contacts != null) {
					while (contacts.moveToNext()) {
						String contact_id = contacts
								.getString(contacts
										.getColumnIndex(ContactsContract.Contacts._ID));
						String name = contacts
								.getString(contacts
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String phoneFlag = contacts
								.getString(contacts
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						// A HAS_PHONE_NUMBER value that fails to parse throws, and the outer catch
						// returns the contacts gathered so far.
						boolean hasPhone = (Integer.parseInt(phoneFlag) > 0);
						if (hasPhone) {
							if (name != null) {
								ContactItem item = new ContactItem();
								item.setContactId("" + contact_id);
								item.setName("" + name);
								item.setNumber(queryPhoneNumber(actx, contact_id));
								item.setPhoto(null);
								list.add(item);
							}
						}
					}
				}

				if (contacts != null)
					contacts.close();

			}
		} catch (Exception e) {

		}
		return list;
	}

	@Override
	public void refresh() {

	}

	/**
	 * Returns null for every type.
	 */
	@Override
	public ArrayList<HashMap<String, String>> getContactRows(Context actx,
			String atype) {
		
		return null;
	}

	

	@Override
	public void release() {
		
	}

	@Override
	public void close() {
		
	}

	

}
