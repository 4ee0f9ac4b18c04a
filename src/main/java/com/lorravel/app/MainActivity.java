/*
 * Lists the phone's contacts by name and number once READ_CONTACTS is held. onCreate builds the
 * list at once when the permission is granted, and otherwise requests it;
 * onRequestPermissionsResult builds it only for its own request code when the answer is a grant.
 */
package com.lorravel.app;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.vx.contacts.ContactManager;

public class MainActivity extends ListActivity {

	private static final String APP_CONTACTS_TYPE = "MoSIP";
	private static final int READ_CONTACTS_REQUEST = 1;

	@Override
	protected void onCreate(Bundle asavedInstanceState) {
		super.onCreate(asavedInstanceState);
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			showContacts();
		} else {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, READ_CONTACTS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int arequestCode, String[] apermissions, int[] agrantResults) {
		// An interrupted request gives empty result arrays, so the length is checked before the
		// first result is read; a denial leaves the activity with no list adapter.
		if (arequestCode == READ_CONTACTS_REQUEST && agrantResults.length > 0
				&& agrantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showContacts();
		}
	}

	// the contact rows, name and number; getting them starts the sync that flags the app users
	private void showContacts() {
		setListAdapter(new SimpleAdapter(this,
				ContactManager.getInstance().getContactRows(this, APP_CONTACTS_TYPE),
				android.R.layout.simple_list_item_2, new String[] { "nameView", "numberView" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
