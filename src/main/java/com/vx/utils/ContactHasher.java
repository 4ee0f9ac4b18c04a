/*
 * Prefixes the number with the app's package name and hashes the result with
 * ContactManager.sha1Hash.
 */
package com.vx.utils;

import android.content.Context;

import com.vx.contacts.ContactManager;

public class ContactHasher {

	public static String hash(String anumber, Context actx) {
		return ContactManager.sha1Hash(actx.getPackageName() + anumber);
	}
}
