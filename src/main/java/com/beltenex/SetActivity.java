package com.beltenex;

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

/**
 * Applies the file passed in the "file" extra as the ringtone, a contact's ringtone, the
 * notification sound or the alarm.
 */
public class SetActivity extends Activity implements View.OnClickListener {
	private Button btnSetRing;
	private Button btnSetContact;
	private Button btnSetMessage;
	private Button btnSetAlarm;

	private String strRing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);

		// Every button acts on this single path.
		strRing = this.getIntent().getStringExtra("file");
		
		btnSetRing = (Button)findViewById(R.id.btn_ringtone);
		btnSetContact = (Button)findViewById(R.id.btn_contact);
		btnSetMessage = (Button)findViewById(R.id.btn_message);
		btnSetAlarm = (Button)findViewById(R.id.btn_alarm);
		
		btnSetRing.setOnClickListener(this);
		btnSetContact.setOnClickListener(this);
		btnSetMessage.setOnClickListener(this);
		btnSetAlarm.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == btnSetRing.getId()) {			
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId() == btnSetContact.getId()) {
			chooseContactForRingtone(strRing);
		} else if(v.getId() == btnSetMessage.getId()) {
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION)) {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId() == btnSetAlarm.getId()) {
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM)) {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Returns true only when the file's MediaStore row was updated or inserted. That row's uri
	 * becomes the system default for settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		boolean res = false;
		Uri uri = addRingtone(strFile, settype);
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, uri);
			res = true;
		}
		return res;
	}
	
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.MediaColumns.DATA, strFile);
		File file = new File(strFile);
		cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, file.length());
		cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		
		// Exactly one of the ringtone, notification and alarm flags is set true. Any other settype
		// leaves all four flags unset.
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_ALARM) {
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		
		// Update the existing media entry for this file, so defaults set earlier still point at it;
		// insert one only if it has none
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// The row is found by its file path, so this also finds the row added by
		// RingWallActivity.scanFile with all three flags set, and the update replaces its flags.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, cvs);
		if (rowUri != null) {
			return rowUri;
		}
		
		return getContentResolver().insert(uri, cvs);
	}

	/**
	 * Always registers the file as a ringtone first. It then opens ChooseContactActivity in this
	 * package with ACTION_EDIT on its uri, using request code 2. onClick ignores the returned
	 * flag, because failures are shown by toast here.
	 */
	private boolean chooseContactForRingtone(String strFile) {
		boolean res = false;
		Uri uri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if (uri != null) {
			try {
				Intent localIntent = new Intent(Intent.ACTION_EDIT, uri);
				String strPackage = super.getPackageName();
				String strClass = strPackage + ".ChooseContactActivity";
				localIntent.setClassName(strPackage, strClass);
				this.startActivityForResult(localIntent, 2);
				res = true;
			} catch (Exception e) {
				Toast.makeText(SetActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(SetActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		}
		return res;
	}

}
