package com.PrivaTix;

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
 * Applies the file path passed in the "file" extra as the default ringtone, notification sound or
 * alarm, or as a contact's ringtone.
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

		Intent intent = getIntent();
		// This is null when the extra is absent. It is passed on unchecked.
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

	@Override
	public void onClick(View v) {
		if (v.getId() == btnSetRing.getId()) {
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, getString(R.string.tip_set_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == btnSetContact.getId()) {
			chooseContactForRingtone(strRing);
		} else if (v.getId() == btnSetMessage.getId()) {
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION)) {
				Toast.makeText(this, getString(R.string.tip_set_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == btnSetAlarm.getId()) {
			if (addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM)) {
				Toast.makeText(this, getString(R.string.tip_set_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.tip_set_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns true only when the file's MediaStore row was updated or inserted. The system default
	 * for settype is then pointed at that row's URI.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		boolean bRet = false;
		Uri uri = addRingtone(strFile, settype);
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, uri);
			bRet = true;
		}
		return bRet;
	}

	// 添加音乐
	private Uri addRingtone(String strFile, int settype) {
		// 添加数据
		ContentValues values = new ContentValues();
		// 添加数据流到这个路径
		values.put(MediaStore.MediaColumns.DATA, strFile); 
		// 获得文件对象
		File file = new File(strFile);
		// 添加显示名称
		values.put(MediaStore.MediaColumns.TITLE, file.getName()); 
		// 添加文件长度
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// 添加文件类型
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		// 作为铃声
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			// Exactly one of the three role flags is true for each known type. Any other settype
			// leaves all four flags out of the values.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_NOTIFICATION) { // 作为短信
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_ALARM) { // 作为闹钟
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		// 获取指定路径存储内容类型
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);

		// 更新此路径已有的记录，没有记录时才添加到文件表，获取铃声的路径
		// The row the path already has is updated in place, so each file has at most one row,
		// repeated taps do not pile up entries, and a default or contact set by an earlier tap still
		// points at it.
		Uri rowUri = Definition.updateMediaRow(getContentResolver(), uri, strFile, values);
		if (rowUri != null) {
			return rowUri;
		}
		
		// Only a path with no row gets one inserted. insert may return null, which callers treat
		// as failure.
		Uri newUri = getContentResolver().insert(uri, values);

		return newUri;
	}
    
    private boolean chooseContactForRingtone(String strFile) {
        boolean bSuccess = false;
        // The entry is flagged only as a ringtone.
        Uri uri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
    	if(uri != null){
        	
	        try {
	            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
	            String packname = this.getPackageName();
	            // The target activity is addressed by class name inside this package. If starting
	            // it throws, the exception is swallowed and the failure toast is shown.
	            String strClass = packname+".ChooseContactActivity";
	            intent.setClassName(packname,strClass);
	            startActivityForResult(intent, 2);
	            bSuccess = true;
	        } catch (Exception ignored){}
    	}
        
        if (!bSuccess){
        	Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
        }
        
        return bSuccess;
    }
}
