/*
 * Stand-in for the device's media store ("media") and contacts ("com.android.contacts")
 * providers, which are the host's and which nothing answers under Robolectric. It keeps, in an
 * in-memory SQLite database, what the app inserts, updates and deletes, and answers its queries:
 * .../audio/media[/id] is the table audio, .../contacts[/id] the table contacts. It fills in no
 * column itself: what a real store would scan or compute, the host seeds.
 */
package com.rw.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HostProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
				+ " duration INTEGER, _size INTEGER, mime_type TEXT, is_ringtone INTEGER,"
				+ " is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
				+ " starred INTEGER DEFAULT 0, custom_ringtone TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		// Any uri without a contacts segment lands in audio, images or video included, where the
		// real media store keeps them apart.
		return uri.getPathSegments().contains("contacts") ? "contacts" : "audio";
	}

	/** The selection, narrowed to the row when the uri ends with its id. */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		return DatabaseUtils.concatenateWhere(selection, "_id=" + last);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	/** An audio row's own mime_type; null for a table or a contact. */
	@Override
	public String getType(Uri uri) {
		// A table uri gives null here, while the real providers answer a directory mime type for
		// it.
		if (!table(uri).equals("audio") || where(uri, null) == null) {
			return null;
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
