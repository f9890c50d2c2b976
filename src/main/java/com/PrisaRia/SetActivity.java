/*
 * Lets the user apply one audio file, received as the "file" intent extra, as the default
 * ringtone, the notification sound, the alarm, or a contact's ringtone. Each button passes through
 * addRingtone, which fills MediaStore values with the flag for the requested type and returns the
 * row URI, whether updated or newly inserted. addAndSetRingtone then makes that URI the system
 * default of the same type. The contact button instead hands the URI to ChooseContactActivity. A
 * toast reports success or failure.
 */
package com.PrisaRia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rw.utils.Definition;

import java.io.File;

public class SetActivity extends Activity implements View.OnClickListener {
	
	private String strRing;
		
	private Button btnSetRing;
	private Button btnSetContact;
	private Button btnSetMessage;
	private Button btnSetAlarm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.set);        
        // This path is written as the MediaStore DATA column and also used to match and update any
        // old row.
        strRing = getIntent().getStringExtra("file");
        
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
    public void onClick(View v)
    {
    	// Matches the clicked view against the four buttons by id; a view with any other id does
    	// nothing.
    	if (v.getId() == btnSetRing.getId())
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
    	else if (v.getId() == btnSetContact.getId())
    	{
    		chooseContactForRingtone(strRing);
    	}
    	else if (v.getId() == btnSetMessage.getId())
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
    	else if (v.getId() == btnSetAlarm.getId())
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
     * Reports success only when addRingtone yields a URI. The same type value picks both the flags
     * and the default being replaced, so TYPE_ALARM marks the row as an alarm and sets the default
     * alarm.
     */
    private boolean addAndSetRingtone(String strFile, int type)
    {
    	boolean bRet = false;
    	Uri newUri = addRingtone(strFile, type);
    	if (newUri != null)
    	{
    		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Sets exactly one of the ringtone, notification and alarm flags to true, and IS_MUSIC to
     * false; for example, TYPE_NOTIFICATION gives false, true, false, false. A type outside these
     * three adds no flag columns. SIZE is read from the file itself, so a missing file records 0.
     * The method returns null only if the insert returns null.
     */
    private Uri addRingtone(String strFile, int type)
    {
    	ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.MediaColumns.DATA, strFile);
		File dest = new File(strFile);
		cvs.put(MediaStore.MediaColumns.TITLE, dest.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, dest.length());
	    cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	    if (type == RingtoneManager.TYPE_RINGTONE)
	    {
	    	cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	    	cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	    	cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
	    	cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
	    }
	    else if (type == RingtoneManager.TYPE_NOTIFICATION)
	    {
	    	cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	    	cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	    	cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
	    	cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);	    	
	    }
	    else if (type == RingtoneManager.TYPE_ALARM)
	    {
	    	cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	    	cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	    	cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
	    	cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);	    	
	    }
		
		//Update or insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// The row this path already has is updated in place, so repeated taps leave one row with the
		// latest flags, and a default or contact set by an earlier tap still points at it. Only a
		// path with no row gets one inserted.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, cvs);
		if (rowUri != null)
		{
			return rowUri;
		}
		return this.getContentResolver().insert(uri, cvs);
	    
    }
    
    /**
     * Flags the row as a ringtone, then starts ChooseContactActivity by a class name built from
     * this package, using ACTION_EDIT with the row URI as data. Returns true once that start
     * succeeds. A null URI or a failed start shows the failure toast and returns false.
     */
    private boolean chooseContactForRingtone(String strFile)
    {
    	boolean bRet = true;
    	Uri newUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
    	if (newUri != null)
    	{
    		try
    		{
	    		Intent intent = new Intent(Intent.ACTION_EDIT, newUri);
				String strPkg = getPackageName();
				String strClass = strPkg + ".ChooseContactActivity";
				intent.setClassName(strPkg, strClass); 
	    		// Menu.FIRST is 1, so the request code is 2.
	    		startActivityForResult(intent, Menu.FIRST + 1);
	    		return bRet;
    		}
    		catch(Exception e)
    		{}
    	}
    	Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
    	
    	return false;    	
    }

}
