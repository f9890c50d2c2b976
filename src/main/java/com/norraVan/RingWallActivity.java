/*
 * Runs the splash screen. It checks that external storage is mounted and writable. If it is, it
 * waits three seconds, copies each bundled .mp3 asset into a per-package, per-version folder on
 * that storage, registers each new copy in the media database as a ringtone, notification and
 * alarm sound, and then opens TabActivity and finishes. The delayed copy and the launch message
 * both go through one Handler, so removing its callbacks in onDestroy cancels both. If storage is
 * unusable, a blocking alert ends the process instead.
 */
package com.norraVan;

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

public class RingWallActivity extends Activity {
	
	private static final String TAG = "RingWallActivity";
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		// Any message, whatever its content, launches the tab screen; the only sender is the
		// delayed task below, after the copy has finished.
		handler = new Handler(){
			
			public void handleMessage(Message msg){
			
				Intent intent = new Intent(RingWallActivity.this, TabActivity.class);
				RingWallActivity.this.startActivity(intent);
				RingWallActivity.this.finish();
			}
		
		};
		
		//check if the sdcard is accessible
		if (!canStart()) {
			// Returning before the post means no copy or launch happens; the splash stays until
			// the alert's button exits the process.
			return;
		}
		
		//release the assets
		handler.postDelayed(new Runnable() {
			
			// Runs on the thread that created the handler, so the copy always finishes before the
			// launch message is sent, about 3000 ms after onCreate.
			public void run() {
				
				releaseAssets();
				handler.sendEmptyMessage(0);
			}
		}, 3000L);
	}
	
	
	@Override
	protected void onDestroy() {
		// Leaving the splash early drops the pending copy and tab launch.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only, shared and every other state show their own alert
	 * and return false.
	 */
	public boolean canStart(){
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}else if(strStatus.equals(Environment.MEDIA_SHARED)){
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}else if(strStatus.equals(Environment.MEDIA_MOUNTED)){
			
		}else{
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		}	
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * The dialog cannot be cancelled, so its OK button is the only way out, and it both finishes
	 * the activity and terminates the process.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure))
        .setMessage(message)
        .setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
						System.exit(0);
					}
				}).setCancelable(false).show();
	}
	
	
	private void releaseAssets(){
		StringBuilder sb = new StringBuilder();
		
		//copy files to the specific folder
		sb.append(Environment.getExternalStorageDirectory());
		sb.append(File.separator);
		sb.append(Definition.RINGWALL_ROOT_DIRECTORY);
		sb.append(File.separator);
		sb.append(getPackageName());
		sb.append(File.separator);
		
		//get app version
		String strVersion = Definition.getAppVersion(getApplicationContext());
		// An empty version string leaves the target at the package level,
		// <storage>/<root>/<package>/ instead of <storage>/<root>/<package>/<version>/.
		if(strVersion.length() > 0){
			sb.append(strVersion);
			sb.append(File.separator);
		}
		
		File file = new File(sb.toString());
		//if the folder is exists, return directly
		if(file.exists()){
			// Only the folder's existence is checked, not its contents, so assets are copied once
			// per version folder and later launches go straight on.
			return;
		}
		
		// if not exists, make the directory
		file.mkdirs();
		
		//copy to the special folder
		try {
			// Lists only the top-level asset names; subfolders are not walked.
			String assetNames[] = getAssets().list("");
			Log.i(TAG, "asset="+assetNames.length);
			for(int i = 0; i < assetNames.length; i++) {
				String name = assetNames[i];
				
				Log.i(TAG, "name="+name);
				
				//only process the mp3 files
				if(name.endsWith(".mp3")){
					InputStream is =  getAssets().open(name);
					
					StringBuilder sbdes = new StringBuilder();
					sbdes.append(sb.toString());
					sbdes.append(name);
					File desfile = new File(sbdes.toString());
					
					// An existing file is left as it is and not registered again; the stream
					// opened above still has to be closed here.
					if(desfile.exists()){
						//close stream
						if(is != null){
							is.close();
						}
					}else{
						//copy
						copyAssets(is, sb.toString() + name);
						
						//scan file
						try {
							// Registration errors are caught per file, so one failure does not
							// stop the remaining copies.
							scanFile(sb.toString() + name);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		} catch (IOException e) {
			// An IOException from listing or opening an asset ends the whole loop; files already
			// copied stay in place.
			e.printStackTrace();
		}
	}
	
	/**
	 * copy the file,
	 */
	private void copyAssets(InputStream is,
			String strDest) {
		FileOutputStream localFileOutputStream = null;
		
		try {
			
			if (is == null) {
				Log.i(TAG, "asset stream is null");
				return;
			}

			// Opens in truncate mode, then copies in 1024-byte chunks until read reports end of
			// stream.
			localFileOutputStream = new FileOutputStream(strDest, false);
			byte[] arrayOfByte = new byte[1024];
			for (;;) {
				int i = is.read(arrayOfByte);
				if (i <= 0) {
					break;
				}
				localFileOutputStream.write(arrayOfByte, 0, i);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally{
			
			//release other resource
			if (is != null) {
				// The input stream passed in by the caller is closed here in every case, including
				// when opening the destination fails.
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (localFileOutputStream != null) {
				try {
					localFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
	}
	
	/**
		 * add file to Media Provider database
		 */
		public void scanFile(final String strfile) {
			
			try {
				Log.i(TAG, "scan: "+strfile);
				File file = new File(strfile);
				
				final Uri contentUri = Uri.fromFile(file);
				// The broadcast asks the media scanner to index the file; the insert below also
				// writes a row directly with the sound flags.
				final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
	
				//send broadcast
				sendBroadcast(scanIntent);
							
				//write to db
				ContentValues cvs = new ContentValues();
				
				cvs.put(MediaStore.MediaColumns.DATA, strfile);
				// The title is the full file name with its extension, for example "x.mp3".
				cvs.put(MediaStore.Audio.Media.TITLE, file.getName());
				
				cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
				cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
				cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
				
				// Picks the internal or external audio table from the path, so files on external
				// storage go to the external table.
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(strfile);
				getContentResolver().insert(uri, cvs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	

}
