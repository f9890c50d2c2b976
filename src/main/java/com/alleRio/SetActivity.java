package com.alleRio;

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
 * Applies the audio file from the "file" extra as ringtone, notification sound, alarm or a
 * contact's ringtone.
 */
public class SetActivity extends Activity implements View.OnClickListener {
	private Button 	btnSetRing;
	private Button 	btnSetContact;
	private Button 	btnSetMessage;
	private Button 	btnSetAlarm;
	private String strRing;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		// Must be a full path; it is used both as the MediaStore DATA value and to read the file's
		// name and size.
		strRing = this.getIntent().getStringExtra("file");		// path with filename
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
			// Success is shown only when the file's MediaStore row was updated or inserted and the
			// default was set.
			if (true == addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == btnSetContact.getId()) {
			chooseContactForRingtone(strRing);
		} else if (v.getId() == btnSetMessage.getId()) {
			if (true == addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == btnSetAlarm.getId()) {
			if (true == addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Returns false when no MediaStore row could be updated or created; the system default is
	 * then left unchanged.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) 
	{
		boolean bReturn = true;
		Uri newUri = addRingtone(strFile, settype); 
		if (newUri != null) 
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, newUri);
		}else
			bReturn = false;
		return bReturn;
	}
	
	/**
	 * Only the flag for settype is true. Any other settype value leaves all four flags unset.
	 */
	private Uri addRingtone(String strFile, int settype){
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, strFile);
		File tmpFile = new File(strFile);
		values.put(MediaStore.MediaColumns.TITLE, tmpFile.getName());
		values.put(MediaStore.MediaColumns.SIZE, tmpFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		
		if(settype == RingtoneManager.TYPE_RINGTONE) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if (settype == RingtoneManager.TYPE_ALARM){
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// Updating the row the path already has keeps repeated sets from adding duplicates, replaces
		// the old flags and keeps a default or contact set by an earlier set pointing at it. Only a
		// path with no row gets one inserted.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, values);
		if (rowUri != null) {
			return rowUri;
		}
		return this.getContentResolver().insert(uri, values);
	}
	
	/**
	 * Registers the file as a ringtone, then opens ChooseContactActivity in this package with the
	 * row's URI, using request code 2.
	 */
	private boolean chooseContactForRingtone(String strFile) {
		boolean bReturned = true;
		Uri added = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		try {
			if(added != null) {
				Intent pickIntent = new Intent(Intent.ACTION_EDIT, added);
				String pkgName = this.getPackageName();
				String clsName = pkgName + ".ChooseContactActivity"; 
				pickIntent.setClassName(pkgName, clsName);
				startActivityForResult(pickIntent, 2);
			}
			else
			{
				bReturned = false;
			}
		}catch(Exception e){
			// A failure to start the picker shows the same failure toast as a failed insert.
			bReturned = false;
		}
		
		if (!bReturned) {
			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		}
		
		return bReturned;
	}
}
