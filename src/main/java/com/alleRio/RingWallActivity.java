/*
 * Shows a splash screen, checks that external storage is mounted and, after three seconds, copies
 * the bundled .mp3 assets into a versioned folder on that storage before opening TabActivity. The
 * copy and the launch both go through one Handler made on the UI thread, so the copy runs on that
 * thread and the launch message is sent only after the copy returns. Each newly copied file is
 * announced to the media scanner and given a MediaStore row. If the versioned folder already
 * exists, nothing is copied and the app just moves on to the tabs.
 */
package com.alleRio;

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
	/**
	 * Holds both the delayed copy runnable and the launch message, so onDestroy can cancel both
	 * with one call.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		handler = new Handler()
		{
			// Any message launches the tabs; finishing afterwards keeps the splash out of the back
			// stack.
			public void handleMessage(Message msg)
			{
				Intent intent = new Intent(RingWallActivity.this, TabActivity.class);
				startActivity(intent);
				RingWallActivity.this.finish();
			}
		};
		// Without a usable card only the alert stays; its OK button ends the process, and no copy
		// or launch is scheduled.
		if (!canStart())
		{
			return;
		}
		// The runnable copies first and then queues message 0, so the tabs open only after every
		// copy has ended.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				releaseAssets();
				handler.sendEmptyMessage(0);
			}
		}, 3000L);
	}
	
	@Override
	protected void onDestroy()
	{
		// Leaving the splash early drops the pending copy and tab launch.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Returns true only for MEDIA_MOUNTED. Each other state shows exactly one alert, e.g.
	 * MEDIA_MOUNTED_READ_ONLY shows sdcard_readonly and returns false.
	 */
	public boolean canStart()
	{
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}
		else if (strStatus.equals(Environment.MEDIA_SHARED))
		{
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}
		else if (!strStatus.equals(Environment.MEDIA_MOUNTED))
		{
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		}
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}
	
    private void showFinalAlert(CharSequence message) 
    {
        // Not cancelable, so Back cannot dismiss it and OK is the only way out.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, 
                		new DialogInterface.OnClickListener() { 
                	public void onClick(DialogInterface dialog, int which) {
                	    finish();
                		// finish() alone would leave the process running, so it is ended too.
                		System.exit(0);
                	}
                })
                .setCancelable(false)        
                .show();
    }
    
	/**
	 * Target is <external>/RingWall/<package>/<version>/, e.g. .../RingWall/com.alleRio/1.2/.
	 */
	private void releaseAssets() {
		StringBuilder sbRoot = new StringBuilder();

		sbRoot.append(Environment.getExternalStorageDirectory());
		sbRoot.append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator);
		sbRoot.append(this.getPackageName()).append(File.separator);

		// add version
		String strVersion = Definition.getAppVersion(this.getApplicationContext());
		// An empty version adds no segment, so files land directly in .../RingWall/<package>/.
		if (strVersion.length() > 0) {
			sbRoot.append(strVersion).append(File.separator);
		}

		// make dirs
		File fRootDir = new File(sbRoot.toString());
		// An existing folder skips the whole copy step, including any .mp3 not yet in it.
		if (!fRootDir.exists()) {
			fRootDir.mkdirs();

			// get assets list
			try {
				// An empty path lists the top level of the assets folder only.
				String asset[] = this.getAssets().list("");
				Log.i(TAG, "asset=" + asset.length);

				for (int i = 0; i < asset.length; i++) {
					String name = asset[i];
					Log.i(TAG, "name=" + name);

					// copy only ".mp3" assets
					if (name.endsWith(".mp3")) {
						// The stream is opened before the existence check, so each branch must
						// close it: copyAssets does so, or the else branch below.
						InputStream is = this.getAssets().open(name);
						String strOut = sbRoot.toString() + name;
						File fi = new File(strOut);
						// Existing files are neither overwritten nor scanned again.
						if (!fi.exists()) {
							copyAssets(is, sbRoot.toString() + name);
							try {
								scanFile(sbRoot.toString() + name);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (is != null) {
								is.close();
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks and closes both streams in the finally block even on failure. Errors
	 * are only logged, so a partly written file can remain.
	 */
	private void copyAssets(InputStream ins, String strOut) {
		FileOutputStream fos = null;
		try {
			if (ins == null) {
				Log.i(TAG, "asset stream is null");
				return;
			}
			// Passing false truncates any file already at the path rather than appending to it.
			fos = new FileOutputStream(strOut, false);

			int readcount = -1;
			byte[] buffer = new byte[1024];
			while ((readcount = ins.read(buffer)) > 0) {
				fos.write(buffer, 0, readcount);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Besides requesting a scan, this inserts a row flagged as ringtone, notification and alarm
     * but not music. Any failure is only logged.
     */
    public void scanFile(String filepath) {
        try {
        	Log.i(TAG, "scan: " + filepath);
        	File file = new File(filepath);
            Uri uri = Uri.fromFile(file);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            ContentValues cvs = new ContentValues();
            cvs.put(MediaStore.MediaColumns.DATA, filepath);
            cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
            cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
            cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri newuri = MediaStore.Audio.Media.getContentUriForPath(filepath);
            getContentResolver().insert(newuri, cvs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
