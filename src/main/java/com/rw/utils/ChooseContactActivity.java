/*
 * Lets the user pick a contact for the ringtone uri passed as the intent's data. The list is a
 * cursor over the contacts provider, sorted by name. Each edit of the search field replaces that
 * cursor through afterTextChanged, and a tap writes the ringtone uri into the chosen contact's
 * custom ringtone and finishes. The adapter holds the live cursor, which onDestroy releases.
 */
package com.rw.utils;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.synenix.R;

/**
 * Contact ringtone: started with ACTION_EDIT on a ringtone's media-store uri, it lists the
 * contacts (a mark for a starred one and for one with its own ringtone), narrowed by the search
 * field. A tap gives that contact the ringtone and closes the list.
 */
public class ChooseContactActivity extends ListActivity implements TextWatcher {
	/**
	 * _ID is needed because a cursor adapter takes each row's id from it; that id is what
	 * onListItemClick receives.
	 */
	private static final String[] COLUMNS = { Contacts._ID, Contacts.CUSTOM_RINGTONE,
			Contacts.DISPLAY_NAME, Contacts.STARRED };

	private Uri ringtoneUri;
	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_contact_title);
		setContentView(R.layout.choose_contact);
		ringtoneUri = getIntent().getData();

		// With flags 0 the adapter does not requery by itself, so the list changes only when
		// afterTextChanged swaps the cursor.
		adapter = new SimpleCursorAdapter(this, R.layout.contact_row, query(""),
				new String[] { Contacts.CUSTOM_RINGTONE, Contacts.DISPLAY_NAME, Contacts.STARRED },
				new int[] { R.id.row_ringtone, R.id.row_display_name, R.id.row_starred }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.row_display_name) {
					// false leaves the name to the adapter's default text binding.
					return false;
				}
				// The marks: a custom ringtone set, a starred contact.
				boolean bMark = view.getId() == R.id.row_starred ? cursor.getInt(columnIndex) != 0
						: cursor.getString(columnIndex) != null;
				// INVISIBLE rather than GONE keeps the mark's space in the row.
				view.setVisibility(bMark ? View.VISIBLE : View.INVISIBLE);
				return true;
			}
		});
		setListAdapter(adapter);

		((EditText) findViewById(R.id.search_filter)).addTextChangedListener(this);
	}

	/** The contacts whose name holds the filter, all of them for an empty one. */
	private Cursor query(String strFilter) {
		String selection = null;
		String[] args = null;
		if (strFilter.length() > 0) {
			selection = Contacts.DISPLAY_NAME + " LIKE ?";
			// For example, typing ann matches any name containing ann, through %ann%.
			args = new String[] { "%" + strFilter + "%" };
		}
		return getContentResolver().query(Contacts.CONTENT_URI, COLUMNS, selection, args,
				Contacts.DISPLAY_NAME);
	}

	public void afterTextChanged(Editable s) {
		// changeCursor closes the old cursor, so each edit costs one new query and releases the
		// previous one.
		adapter.changeCursor(query(s.toString()));
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
		// id is the row's _ID, so only that contact is updated; any ringtone it already had is
		// replaced.
		getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values,
				null, null);
		Toast.makeText(this, getString(R.string.success_contact_ringtone), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor before the activity goes.
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
