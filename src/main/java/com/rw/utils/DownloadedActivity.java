/*
 * Reuses the album list for the Downloaded folder, without an ad, and adds a long tap that deletes
 * a file after a confirm dialog and then refreshes the list.
 */
package com.rw.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.synenix.R;

import java.io.File;

/**
 * Downloaded tab: the ringtones MoreFileActivity saved to <sd>/RingWall/<package>/Downloaded/.
 * A tap plays as in the Album tab; a long tap deletes the file once the user confirms.
 */
public class DownloadedActivity extends AlbumActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// listView exists only after super.onCreate.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				confirmDelete(getFolder() + list.get(position).getTitle());
				// Returning true consumes the long tap, so no ordinary tap follows it.
				return true;
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.download_list;
	}

	@Override
	protected void addAd() {
	}

	@Override
	protected String getFolder() {
		// Ends with a separator, as callers append the file name.
		return getAppRoot() + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;
	}

	private void confirmDelete(final String strFile) {
		new AlertDialog.Builder(this).setTitle(R.string.alert_del_title)
				.setMessage(R.string.alert_del_msg)
				.setPositiveButton(R.string.alert_del_ok_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new File(strFile).delete();
						// Re-reads the folder so the deleted row disappears.
						refresh();
					}
				}).setNegativeButton(R.string.alert_del_cancel_btn, null).show();
	}
}
