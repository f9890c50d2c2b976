package com.norraVan;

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
 * Applies the file given by the "file" extra (full path) as ringtone, notification sound, alarm or
 * contact ringtone.
 */
public class SetActivity extends Activity implements View.OnClickListener {

	private Button btnSetRing;
	private Button btnSetContact;
	private Button btnSetMessage;
	private Button btnSetAlarm;
	private String strRing; //full path

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.set);
		
		Intent it = getIntent();
		// The caller must supply this extra; with a null path, new File throws in addRingtone.
		strRing = it.getStringExtra("file");
		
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
		if (v.getId() == btnSetRing.getId()) {
			boolean bflag = addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE);
			if (bflag) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
			
		}else if(v.getId() == btnSetContact.getId()){
			//set contact ringtone
			chooseContactForRingtone(strRing);
			
		}else if(v.getId() == btnSetMessage.getId()){
			boolean bflag = addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION);
			if (bflag) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}else if(v.getId() == btnSetAlarm.getId()){
			boolean bflag = addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM);
			if (bflag) {
				Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * True only when a row was updated or inserted and then made the default for settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		boolean bflag = false;
		
		Uri uri = addRingtone(strFile, settype);
		if(uri != null){
			RingtoneManager.setActualDefaultRingtoneUri(SetActivity.this, settype, uri);
			bflag = true;
		}
		
		return bflag;
	}

	/**
	 * get set file to ringtone
	 */
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.MediaColumns.DATA, strFile);
		
		File file = new File(strFile);
		cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, file.length());
		cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		
		// Exactly one flag is true, matching settype; any other type leaves all four flags unset.
		if(settype == RingtoneManager.TYPE_RINGTONE){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if(settype == RingtoneManager.TYPE_NOTIFICATION){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if(settype == RingtoneManager.TYPE_ALARM){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// Updating the row the path already has keeps one row per file, so repeated taps do not
		// add duplicates, and a default or contact set by an earlier tap still points at it. Only a
		// path with no row gets one inserted.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, cvs);
		if (rowUri != null) {
			return rowUri;
		}
		return getContentResolver().insert(uri, cvs);
	}
	

	/**
	 * Registers the file as a ringtone, then hands its row's URI as ACTION_EDIT data to
	 * ChooseContactActivity in this package.
	 */
	private boolean chooseContactForRingtone(String strFile) {
		boolean bflag = true;
		
		/*
		 * get the Uri of the file
		 */
		Uri uri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		
		if (uri != null) {
			try {
				//set intent to jump to contacts
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				
				String packname = getPackageName();
				String strClass = packname+".ChooseContactActivity";
				intent.setClassName(packname, strClass);
				
				SetActivity.this.startActivityForResult(intent, 2);
				return bflag;
			} catch (Exception e) {
				// fall through to the failure tip
			}
		}
		// Reached when the insert returned no URI or the activity could not be started.
		Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return false;
	}
}
