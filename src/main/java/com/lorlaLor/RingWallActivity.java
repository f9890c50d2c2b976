/*
 * Shows a splash screen and checks that external storage is mounted. If it is, the code waits
 * three seconds, then copies every top-level `.mp3` asset into an app folder on the card,
 * registers each copy with the media store, and opens the tab screen. One main-thread `Handler`
 * carries both steps: a delayed runnable does the copying and then sends a message whose handler
 * starts `TabActivity` and finishes this screen. If storage is not usable, a dialog that cannot be
 * dismissed replaces the whole flow. The copy runs only when the target folder does not yet exist,
 * so each version's folder is filled once.
 */
package com.lorlaLor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.rw.utils.Definition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RingWallActivity extends Activity{

	private static final String TAG = "RingWallActivity";
	/**
	 * Created in `onCreate` on the main thread, so the delayed copy runs there too; both the copy
	 * and the launch message go through it, which lets `onDestroy` cancel both at once.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	    
	    // Every message is handled the same way: its contents are ignored, the tab screen opens
	    // and the splash finishes so Back does not return to it.
	    handler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		Intent intent = new Intent(RingWallActivity.this, TabActivity.class);
                startActivity(intent);
                RingWallActivity.this.finish();
	    	}
	    };
	    
	    // Without a usable card the dialog stays and the delayed copy below is not scheduled; the
	    // process ends when the dialog's button is pressed.
	    if (!canStart()) {
	    	return;
	    }
	    
	    handler.postDelayed(new Runnable() {
			
			public void run() {
				releaseAssets();
				// Sent only after `releaseAssets` returns, which also covers its early return and
				// any logged `IOException`, so the tabs always open after the copy step ends.
				handler.sendEmptyMessage(0);
			}
		}, 3000);
	    
	    
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the splash early drops the pending copy and tab launch.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	//判断SD卡是否可用
	public boolean canStart(){
		// Read-only, shared and every other non-mounted state each get their own dialog; for
		// example `MEDIA_SHARED` shows the shared-card message and the method returns false.
		String strStatus = Environment.getExternalStorageState();
		if(strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}else if(strStatus.equals(Environment.MEDIA_SHARED)){
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}else if(strStatus.equals(Environment.MEDIA_MOUNTED)){
			//nothing to do
		}else{
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		}
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}

    private void showFinalAlert(CharSequence message)
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message);
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          RingWallActivity.this.finish();
          System.exit(0);
        }
      };
      // `setCancelable(false)` stops Back from dismissing the dialog, so the OK button is the only
      // way out and it ends the process.
      builder.setPositiveButton(R.string.alert_ok_button, okListener).setCancelable(false).show();
    }
    
    /**
     * Builds `<external dir>/<RINGWALL_ROOT_DIRECTORY>/<package>/` and adds a version level only
     * when the version string is non-empty. For example, version "1.2" gives `.../<package>/1.2/`.
     * The trailing separator lets asset names be appended directly.
     */
    private void releaseAssets(){
    	StringBuilder sbRoot = new StringBuilder();
    	sbRoot.append(Environment.getExternalStorageDirectory());
    	sbRoot.append(File.separator);
    	sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
    	sbRoot.append(File.separator);
    	sbRoot.append(this.getPackageName());
    	sbRoot.append(File.separator);
    	
    	String strVersion=Definition.getAppVersion(this.getApplicationContext());
    	if(strVersion.length() > 0){
    		sbRoot.append(strVersion);
    		sbRoot.append(File.separator);
    	}
    
    	File filePath = new File(sbRoot.toString());
    	
    	// The folder's existence acts as the "already copied" marker: if it exists, nothing is
    	// copied even when some files inside are gone.
    	if(!filePath.exists()){
    		filePath.mkdirs();
    	}else{//文件存在，不需要释放
    		return;
    	}
    	
    	try{
    		// `list("")` returns only top-level asset names; the `.mp3` suffix check is
    		// case-sensitive.
    		String[] assets=getAssets().list("");
    		Log.i(TAG, "asset="+assets.length);
    		for (int i=0; i<assets.length; i++){
    			String strName=assets[i];
    			Log.i(TAG, "name="+strName);
    			if(strName.endsWith(".mp3"))//释放MP3文件
    			{
    				InputStream isr = getAssets().open(strName);
    				
    				StringBuilder sbDstFile = new StringBuilder();
    				sbDstFile.append(sbRoot.toString());
    				sbDstFile.append(strName);    				
    				
    				//文件已经存在就不释放了
    				File dstFile = new File(sbDstFile.toString());
    				if(dstFile.exists()){
    					// Closed here because `copyAssets`, which would otherwise close the
    					// stream, is skipped for this file.
    					if(isr!=null) isr.close();
    					continue;
    				}
    				

    				copyAssets(isr, sbRoot.toString() + strName);
	    			// Failures from registering one file are caught here so the loop goes on to
	    			// the remaining assets.
	    			try {
	    				scanFile(sbRoot.toString() + strName);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
    			}
    		}
    	}catch(IOException e){
    		e.printStackTrace();
    	}

    }
    
    /**
     * Truncates any existing target (`append` false) and copies in 1 KB chunks until `read`
     * returns 0 or -1. The finally block closes both the input it was given and the output.
     */
    private void copyAssets(InputStream isr, String strDstFile){
    	FileOutputStream fos = null;

			try {
				if(isr==null) {
					Log.i(TAG,"asset stream is null");
					return;
				}
				
				fos = new FileOutputStream(strDstFile, false);
				
				byte[] buffer = new byte[1024];
				int iReadedCount=0;
				while((iReadedCount=isr.read(buffer))>0){
					fos.write(buffer, 0, iReadedCount);
				}
			} catch (Exception e) {
				e.printStackTrace();
    		} finally {
				if(isr!=null) try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			if(fos!=null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
    	
    }
    
	/**
	 * Asks the media scanner to scan the file and also inserts a row directly, with the ringtone,
	 * notification and alarm flags all true and the music flag false.
	 */
	public void scanFile(String strfile) {
		Log.i(TAG,  "scan: "+strfile);
		try
		{
			File f = new File(strfile);
			Uri uri = Uri.fromFile(f);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			ContentValues cvs = new ContentValues();
			cvs.put(MediaStore.Audio.Media.DATA, strfile);
			cvs.put(MediaStore.Audio.Media.TITLE, f.getName());
			cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
			
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
			getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(strfile), cvs);

			}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
