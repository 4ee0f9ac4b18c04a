/*
 * A plain mutable holder for one contact: its provider id, display name, one phone number and a
 * photo, set through setters without any checks; every field starts as null.
 */
package com.vx.contacts;

import android.graphics.Bitmap;

public class ContactItem {

	private String contactId;
	private String name;
	private String number;
	private Bitmap photo;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String acontactId) {
		contactId = acontactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String aname) {
		name = aname;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String anumber) {
		number = anumber;
	}

	public void setPhoto(Bitmap aphoto) {
		photo = aphoto;
	}
}
