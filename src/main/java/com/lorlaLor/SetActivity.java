/*
 * Lets the user apply one audio file, passed as the "file" extra, as the phone ringtone,
 * notification sound or alarm, or as a contact's ringtone. The three default buttons share one
 * path: `addRingtone` updates or inserts the file's media-store row with only that type's flag
 * set, then the row URI becomes the system default for that type and a toast reports success or
 * failure. The contact button registers the file as a ringtone and then opens this package's
 * `ChooseContactActivity` on the row URI. The path is read once in `onCreate` and every button
 * acts on it.
 */
package com.lorlaLor;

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

public class SetActivity extends Activity implements View.OnClickListener {
	
	//设置成铃声
	private Button btnSetRing;
	//设置成联系人
	private Button btnSetContact;
	//设置成信息
	private Button btnSetMessage;
	//设置成闹铃
	private Button btnSetAlarm;
	
	//铃声路径
	private String strRing;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);
        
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
    public void onClick(View v) {
    	// Buttons are matched by view id; the message button maps to `TYPE_NOTIFICATION`, so it
    	// sets the default notification sound.
    	if(v.getId() == btnSetRing.getId()){
    		if(addAndSetRingtone(strRing,RingtoneManager.TYPE_RINGTONE)){
    			Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
    		}else{
    			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
    		}
    	}else if(v.getId() == btnSetContact.getId()){
    		chooseContactForRingtone(strRing);
    	}else if(v.getId() == btnSetMessage.getId()){
    		if(addAndSetRingtone(strRing,RingtoneManager.TYPE_NOTIFICATION)){
    			Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
    		}else{
    			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
    		}
    	}else if(v.getId() == btnSetAlarm.getId()){
    		if(addAndSetRingtone(strRing,RingtoneManager.TYPE_ALARM)){
    			Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
    		}else{
    			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
     * Returns true only when the file's row was updated or inserted; only then is the system
     * default for type replaced.
     */
    private boolean addAndSetRingtone(String strAbsPath, int type)
    {
       boolean bAdded=false;
     
       Uri newUri=addRingtone(strAbsPath, type);
       if (newUri != null)
       {
         // Writes the system default for this type; only a non-null row URI reaches this call.
         RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
         bAdded=true;
       }
       return bAdded;
    }
    
    /**
     * Fills the path, the file name as title, the size from `File.length()` (0 when the file is
     * absent) and an mp3 MIME type. For the three `RingtoneManager` types exactly one `IS_*` flag
     * is true; any other type sets only these base columns. `getContentUriForPath` picks the audio
     * table that matches the path.
     */
    private Uri addRingtone(String strAudioPath, int type){
    	
    	ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.Audio.Media.DATA, strAudioPath);

		File sdFile = new File(strAudioPath);
		cvs.put(MediaStore.Audio.Media.TITLE, sdFile.getName());
		cvs.put(MediaStore.Audio.Media.SIZE, sdFile.length());
		cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
		if(type == RingtoneManager.TYPE_RINGTONE){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if(type == RingtoneManager.TYPE_NOTIFICATION){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if(type== RingtoneManager.TYPE_ALARM){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		// Updating the row the path already has avoids duplicate rows on repeated taps and keeps a
		// default or contact set by an earlier tap pointing at it. It also rewrites the all-flags
		// row inserted at startup, leaving only this type's flag.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strAudioPath);
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strAudioPath, cvs);
		if (rowUri != null) {
			return rowUri;
		}
		// Reached only when no existing row was updated; a null result from `insert` is treated as
		// failure by both callers.
		return getContentResolver().insert(uri, cvs);
    }
      
    /**
     * Registers the file as a ringtone, then opens ChooseContactActivity with its URI and
     * request code 2. Returns false and shows a failure toast if either step fails.
     */
    private boolean chooseContactForRingtone(String strAudioPath)
    {       
      boolean invoked = true;

      Uri newUri= addRingtone(strAudioPath, RingtoneManager.TYPE_RINGTONE);
      if (newUri != null){
    	  try {
    		  //intent调用联机人系统
    		  Intent localIntent = new Intent(Intent.ACTION_EDIT, newUri);
    		  String packname = getPackageName();
    		  String strClass = packname+".ChooseContactActivity";
    		  localIntent.setClassName(packname, strClass);
    		  startActivityForResult(localIntent, 2);
    	  }catch(Exception e){
    		  // Any exception from starting the chooser, such as the activity not being found, is
    		  // reported as a failed attempt.
    		  invoked = false;
    	  }
      } else {
    	  invoked = false;
      }
      
      if(!invoked)
      {
    	  Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
      }
      
      return invoked;
    }
}
