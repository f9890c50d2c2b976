/*
 * Lets the user make the audio file passed in the "file" extra the default ringtone, notification
 * or alarm sound, or hand it to a contact-picking screen. Each button first makes sure the file
 * has a MediaStore audio row whose type flags match the choice. It then either sets that row's URI
 * as the system default or passes it to ChooseContactActivity. A null row URI counts as failure
 * and shows the fail toast.
 */
package com.ixleRix;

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

public class SetActivity extends Activity implements View.OnClickListener{
	
	private Button btnSetRing;
	
	private Button btnSetContact;
	
	private Button btnSetMessage;
	
	private Button btnSetAlarm;

	private String strRing;         
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		
		// Read once at creation; every button uses this same path.
		strRing = this.getIntent().getStringExtra("file");
		
		btnSetRing = (Button) findViewById(R.id.btn_ringtone);
		btnSetContact = (Button) findViewById(R.id.btn_contact);
		btnSetMessage = (Button) findViewById(R.id.btn_message);
		btnSetAlarm = (Button) findViewById(R.id.btn_alarm);
		
		btnSetRing.setOnClickListener(this);
		btnSetContact.setOnClickListener(this);
		btnSetMessage.setOnClickListener(this);
		btnSetAlarm.setOnClickListener(this);
	}
	
	public void onClick(View v){
		// Buttons are told apart by view id. The three default-setting branches differ only in the
		// RingtoneManager type they pass.
		if (v.getId() == btnSetRing.getId()){
			// 设置默认铃声
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT)
					.show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT)
					.show();
			}
		} else if (v.getId() == btnSetContact.getId()){
			// 设置联系人铃声
			chooseContactForRingtone(strRing);
		} else if (v.getId() == btnSetMessage.getId()){
			// 设置默认消息铃声
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT)
					.show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT)
					.show();
			}
		} else if (v.getId() == btnSetAlarm.getId()){
			// 设置默认闹钟铃声
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM)) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT)
					.show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT)
					.show();
			}
		}
	}
	
	/**
	 * Returns true only when the file's MediaStore row was updated or inserted. The default is
	 * changed only in that case.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		Uri localUri = addRingtone(strFile, settype);
		boolean bRet = localUri != null;
		if (bRet) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
		}
		return bRet;
	}
	
	/**
	 * Returns the row's content URI, or null when neither the update nor the insert produced one.
	 */
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.Audio.Media.DATA, strFile);
		File file = new File(strFile);
		cvs.put(MediaStore.Audio.Media.TITLE, file.getName());
		// File.length() gives 0 for a missing file, so the row is still written, with size 0.
		cvs.put(MediaStore.Audio.Media.SIZE, file.length());
		cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
		
		// Exactly one type flag is set true and music is set false. A type other than these three
		// leaves all four flags out of the values.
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

		// Picks the internal or external audio table from the path, so the update and the insert
		// below target the same table.
		Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);

		// Updates the row this path already has, so the path has one row, its flags match the latest
		// choice, and a default or contact set by an earlier tap still points at it. Only a path
		// with no row gets one inserted.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), localUri, strFile, cvs);
		if (rowUri != null) {
			return rowUri;
		}

		return getContentResolver().insert(localUri, cvs);
	}
	
	private boolean chooseContactForRingtone(String strFile){
		// Registers the file as a ringtone first, which resets its flags to ringtone only. A file
		// earlier set as an alarm keeps its row and URI but ends with IS_ALARM false.
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		
		if (localUri == null) {
			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			return false;
		}
		

		try{
			// Passes the row URI as the edit target of ChooseContactActivity, addressed by class
			// name within this package. Request code 2 identifies the result.
			Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
			String packname = getPackageName();
			String strClass = packname + ".ChooseContactActivity";
			localIntent.setClassName(packname, strClass);
			startActivityForResult(localIntent, 2);
		}catch(Exception e){
			// Also covers the target activity not being found, reporting failure instead of
			// crashing.
			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
}
