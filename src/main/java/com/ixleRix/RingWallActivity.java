/*
 * Shows a splash screen, checks that external storage is mounted, and after three seconds copies
 * the bundled mp3 assets into a per-package, per-version folder before opening TabActivity. The
 * delayed Runnable does the copy on the main thread. It then sends message 0 through the shared
 * Handler, whose handler starts the tabs and finishes the splash. If storage is unusable, nothing
 * is posted and a blocking alert ends the process. Each copied file is also offered to the media
 * scanner and MediaStore as a ringtone, notification and alarm sound.
 */
package com.ixleRix;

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
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Intent it = new Intent(RingWallActivity.this, TabActivity.class);
				startActivity(it);
				RingWallActivity.this.finish();
			}
		};
		
		// Returning here leaves no Runnable posted, so the splash stays up until the user taps the
		// alert's button.
		if (!canStart()) {
			return;
		}
		
		handler.postDelayed(new Runnable() {
			public void run() {
				releaseAssets();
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

	/**
	 * Returns true only for MEDIA_MOUNTED. Read-only, shared and every other state show their own
	 * alert text and return false.
	 */
	public boolean canStart(){
    	String strStatus = Environment.getExternalStorageState();
    	if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
    		showFinalAlert(getResources().getText(R.string.sdcard_readonly));
    	} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
    		showFinalAlert(getResources().getText(R.string.sdcard_shared));
    	} else if(!strStatus.equals(Environment.MEDIA_MOUNTED)){
    		showFinalAlert(getResources().getText(R.string.no_sdcard));
    	}
    	return strStatus.equals(Environment.MEDIA_MOUNTED);
    }
    
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
        .setTitle(getResources().getText(R.string.alert_title_failure))
        .setMessage(message)
        .setPositiveButton(
            R.string.alert_ok_button, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    System.exit(0);
                }
            }
        )        
        .setCancelable(false)
        .show();
    }
	
    private void releaseAssets(){
    	//release the mp3 assets once to RingWall/<package name>/<app version>/
    	StringBuilder sbRoot = new StringBuilder();
		// Builds <external storage>/<root>/<package>/<version>/ with a trailing separator, so
		// asset names can be appended directly. With package com.ixleRix and version 1.0, the last
		// two segments are com.ixleRix/1.0/.
		sbRoot.append(Environment.getExternalStorageDirectory());
		sbRoot.append(File.separator);
		sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
		sbRoot.append(File.separator);
		sbRoot.append(this.getPackageName());
		sbRoot.append(File.separator);
		
		String strVersion = Definition.getAppVersion(this.getApplicationContext());
		// An empty version string drops that segment, leaving the files directly under the package
		// folder.
		if(strVersion.length() > 0){
			sbRoot.append(strVersion);
			sbRoot.append(File.separator);
		}
	
		File fRootDir = new File(sbRoot.toString());
		
		// The copy runs only when this folder is missing. A new version string gets a fresh folder
		// and a full copy, while later launches of the same version skip the asset listing
		// entirely.
		if(fRootDir.exists() == false){
			//first create the dir
			fRootDir.mkdirs();
			
			//release all mp3 in assets
			try {
				String[] assets = getAssets().list("");
				Log.i(TAG, "asset="+assets.length);
				for(int i = 0; i < assets.length; i++){
					String name = assets[i];
					Log.i(TAG, "name="+name);

					if(name.endsWith(".mp3")){
						InputStream is = getAssets().open(name);
						String strOut = sbRoot.toString() + name;

						File file = new File(strOut);
				    	// A file already present is kept as is, and the stream opened for it is
				    	// closed here because copyAssets, which would close it, is not called.
				    	if(file.exists()){
				    		if(is != null)
								is.close();
				    		continue;
				    	}
				    	
						copyAssets(is, sbRoot.toString() + name);
						
						try{
			    			scanFile(sbRoot.toString() + name); 
			    		}catch (Exception e) {
			    			e.printStackTrace();
			    		}
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Takes ownership of the stream and closes it in every case. The output file is truncated, not
     * appended to.
     */
    private void copyAssets(InputStream is, String strOut){
    	FileOutputStream os = null;
    	try{
			if(is == null){
				Log.i(TAG, "asset stream is null");
				return ;
			}
			
			os = new FileOutputStream(strOut, false);
			byte[] bufffer = new byte[1024];
			int r = 0;
			
			do{
				// read returns -1 at end of stream, which lands in the else branch and ends the
				// loop. Only the count actually read is written from the 1024-byte buffer.
				r = is.read(bufffer);
				if(r > 0){
					os.write(bufffer, 0, r);
				}else{
					break;
				}
			}while(true);
			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public void scanFile(String strfile){
    	try{  
    		Log.i(TAG, "scan: "+strfile);
    		
	        File file = new File(strfile);
	        Uri data = Uri.fromFile(file);
	        // The scan broadcast and the direct MediaStore insert both run. A failure in either is
	        // caught and printed, and the copied file stays in place.
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	        
	        ContentValues cvs = new ContentValues();
			cvs.put(MediaStore.Audio.Media.DATA, strfile);
			cvs.put(MediaStore.Audio.Media.TITLE, file.getName());
			cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strfile);
			getContentResolver().insert(localUri, cvs);
	        
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
}
