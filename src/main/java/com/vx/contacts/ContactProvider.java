/*
 * Declares a contact source that gives contacts of a type as items or as string-keyed list rows,
 * plus refresh, release and close.
 */
package com.vx.contacts;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface ContactProvider {

	ArrayList<ContactItem> getContacts(Context actx, String atype);

	ArrayList<HashMap<String, String>> getContactRows(Context actx, String atype);

	void refresh();

	void release();

	void close();
}
