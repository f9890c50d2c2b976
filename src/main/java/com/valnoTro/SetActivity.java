/*
 * Offers four actions for the audio file passed in the "file" extra: make it the default ringtone,
 * notification sound or alarm, or give it to a contact. Each action first passes through
 * addRingtone, which builds a media row for the path with only the flag for the chosen use set.
 * addRingtone updates the path's existing row or inserts a new one and returns the row URI. The
 * three default buttons store that URI as the system default and show a success or failure toast.
 * The contact button hands the same URI to ChooseContactActivity.
 */
package com.valnoTro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rw.utils.Definition;

import java.io.File;

public class SetActivity extends Activity implements View.OnClickListener
{
	private Button btnSetRing = null;
	private Button btnSetContact = null;
	private Button btnSetMessage = null;
	private Button btnSetAlarm = null;
	/**
	 * Replaced in onCreate by the "file" extra, which is null when the starting intent lacks it.
	 */
	private String strRing = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);

		Intent intent = getIntent();
		strRing = intent.getStringExtra("file");

		btnSetRing = (Button) findViewById(R.id.btn_ringtone);
		btnSetContact = (Button) findViewById(R.id.btn_contact);
		btnSetMessage = (Button) findViewById(R.id.btn_message);
		btnSetAlarm = (Button) findViewById(R.id.btn_alarm);
		btnSetRing.setOnClickListener(this);
		btnSetContact.setOnClickListener(this);
		btnSetMessage.setOnClickListener(this);
		btnSetAlarm.setOnClickListener(this);
	}

	public void onClick(View view)
	{
		// Matches the clicked view against each button's id; all four are registered in onCreate,
		// so exactly one branch runs per click.
		if (view.getId() == btnSetRing.getId())
		{
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
		else if (view.getId() == btnSetContact.getId())
		{
			// Unlike the other branches this shows no success toast here; a failure toast comes
			// from inside chooseContactForRingtone.
			chooseContactForRingtone(strRing);
		}
		else if (view.getId() == btnSetMessage.getId())
		{
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION))
			{
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
		else if (view.getId() == btnSetAlarm.getId())
		{
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM))
			{
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns true only when a row was updated or inserted; the system default for settype then
	 * points at that row.
	 */
	private boolean addAndSetRingtone(String strFile, int settype)
	{
		boolean bSuccess = false;
		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null)
		{
			// Stores localUri as the system default for settype, for example TYPE_ALARM makes it
			// the default alarm sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * Builds the row values and returns the URI of the updated or inserted row, or null when both
	 * fail. For TYPE_RINGTONE only IS_RINGTONE is true; any settype outside the three known ones
	 * sets no use flags at all.
	 */
	private Uri addRingtone(String strFile, int settype)
	{
		ContentValues localContentValues = new ContentValues();
		localContentValues.put(MediaStore.MediaColumns.DATA, strFile);
		File localFile = new File(strFile);
		localContentValues.put(MediaStore.MediaColumns.TITLE, localFile.getName());
		// File.length returns 0 for a path that does not exist, so such a row is written with size
		// 0.
		localContentValues.put(MediaStore.MediaColumns.SIZE, localFile.length());
		localContentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		if (settype == RingtoneManager.TYPE_RINGTONE)
		{
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if (settype == RingtoneManager.TYPE_NOTIFICATION)
		{
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if (settype == RingtoneManager.TYPE_ALARM)
		{
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);

		// The row the path already has is updated, so setting the same file again does not leave
		// duplicate rows, and a default or contact set earlier still points at it. Only a path with
		// no row gets one inserted.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, localContentValues);
		if (rowUri != null)
		{
			return rowUri;
		}

		// Insert returns null on failure, and both callers treat null as failure.
		return getContentResolver().insert(uri, localContentValues);
	}

	/**
	 * Registers the file as a ringtone, then opens ChooseContactActivity in this package with the
	 * row's URI and request code 2; if either step fails, it shows the failure toast and returns
	 * false.
	 */
	private boolean chooseContactForRingtone(String strFile)
	{
		boolean bSuccess = true;
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if (localUri != null)
		{
			try
			{
				Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
				String packname = this.getPackageName();
				String strClass = packname + ".ChooseContactActivity";
				localIntent.setClassName(packname, strClass);
				// Request code 2 identifies this launch if the result is handled later.
				startActivityForResult(localIntent, 2);
				return bSuccess;
			}
			catch (Exception localException)
			{
			}
		}
		// Reached when addRingtone returned null or building or starting the activity threw.
		Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return false;
	}
}
