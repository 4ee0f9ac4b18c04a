/*
 * Keeps two local SQLite tables in contacts.db: numbers found to be app users, each with a hash
 * and a name, and every number already checked. Both tables are keyed by number and inserts ignore
 * duplicates, so adding the same number again keeps the first row. The readers return only the
 * number column, in no guaranteed order.
 */
package com.vx.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ContactDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "contacts.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_APP_CONTACTS = "app_contacts";
	private static final String TABLE_CHECKED_NUMBERS = "checked_numbers";

	public ContactDatabase(Context actx) {
		super(actx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase adb) {
		adb.execSQL("CREATE TABLE " + TABLE_APP_CONTACTS
				+ " (number TEXT PRIMARY KEY, hash TEXT, name TEXT)");
		adb.execSQL("CREATE TABLE " + TABLE_CHECKED_NUMBERS + " (number TEXT PRIMARY KEY)");
	}

	/**
	 * Version 1 is the only schema, so an upgrade does nothing; raising DATABASE_VERSION would
	 * leave the old tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase adb, int aoldVersion, int anewVersion) {
	}

	public void addAppContact(String anumber, String ahash, String aname) {
		ContentValues values = new ContentValues();
		values.put("number", anumber);
		values.put("hash", ahash);
		values.put("name", aname);
		// With CONFLICT_IGNORE a repeated number is skipped without an error, and the hash and
		// name of the first row stay.
		getWritableDatabase().insertWithOnConflict(TABLE_APP_CONTACTS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<String> getAppNumbers() {
		return getNumbers(TABLE_APP_CONTACTS);
	}

	public void addCheckedNumber(String anumber) {
		ContentValues values = new ContentValues();
		values.put("number", anumber);
		getWritableDatabase().insertWithOnConflict(TABLE_CHECKED_NUMBERS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<String> getCheckedNumbers() {
		return getNumbers(TABLE_CHECKED_NUMBERS);
	}

	private ArrayList<String> getNumbers(String atable) {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(atable, new String[] { "number" }, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			numbers.add(cursor.getString(0));
		}
		cursor.close();
		return numbers;
	}
}
