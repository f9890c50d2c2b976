/*
 * Shows a splash screen, checks that external storage is mounted and writable, then after three
 * seconds copies the bundled .mp3 assets into a versioned folder on external storage and opens
 * TabActivity. The delayed runnable does the copy first and only then sends the message whose
 * handler starts the tabs and finishes the splash, so the tabs never open before the copy ends. If
 * storage is unusable, an alert that cannot be cancelled takes the place of the delay. Each newly
 * copied file is also offered to the media scanner and added to MediaStore.
 */
package com.beltenex;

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
	private final static String TAG = "RingWallActivity";
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Any message sent here, whatever its what value, starts TabActivity and finishes the
		// splash, so Back does not return to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(RingWallActivity.this, TabActivity.class);
				RingWallActivity.this.startActivity(intent);
				RingWallActivity.this.finish();
			}
		};

		// canStart has already shown the alert in this case, so no delayed work is posted and the
		// splash stays until the alert's button is pressed.
		if (!canStart()) {
			return;
		}

		// The copy runs on the UI thread after 3000 ms, so the splash stays up for that delay plus
		// the copy time.
		handler.postDelayed(new Runnable() {
			@Override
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
	 * Only MEDIA_MOUNTED counts as usable; read-only, shared and every other state each show their
	 * own message and return false.
	 */
	public boolean canStart() {
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		else if (strStatus.equals(Environment.MEDIA_SHARED))
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		else if (!strStatus.equals(Environment.MEDIA_MOUNTED))
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}

	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message);
		builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Because the alert cannot be cancelled, Back does not dismiss it; this button
				// finishes the activity and then ends the whole process.
				RingWallActivity.this.finish();
				System.exit(0);
			}
		}).setCancelable(false).show();
	}

	private void releaseAssets() {
		StringBuilder sbRoot = new StringBuilder();
		sbRoot.append(Environment.getExternalStorageDirectory());
		sbRoot.append(File.separator);
		sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
		sbRoot.append(File.separator);
		sbRoot.append(getPackageName());
		sbRoot.append(File.separator);

		// The version adds a path segment only when it is non-empty, e.g.
		// "<external>/RingWall/com.beltenex/1.2/" rather than
		// "<external>/RingWall/com.beltenex/".
		String strVersion = Definition.getAppVersion(getApplicationContext());
		if (strVersion.length() > 0) {
			sbRoot.append(strVersion);
			sbRoot.append(File.separator);
		}

		File fRootDir = new File(sbRoot.toString());
		// Copying happens only when the versioned folder is missing, so a later launch of the same
		// version copies nothing, while a new version string gives a new folder and a fresh copy.
		if (!fRootDir.exists()) {
			fRootDir.mkdirs();
			try {
				// Only the asset root is listed; subfolders are not walked, and only names ending
				// in .mp3 are copied.
				String assets[] = getAssets().list("");
				Log.i(TAG, "asset=" + assets.length);
				for (int i = 0; i < assets.length; i++) {
					String name = assets[i];
					Log.i(TAG, "name=" + name);
					if (name.endsWith(".mp3")) {
						InputStream inputStream = getAssets().open(name);
						String strOut = sbRoot.toString() + name;
						File file = new File(strOut);
						// An existing file keeps its contents, and its stream is closed here
						// because copyAssets, which would close it, is skipped.
						if (file.exists()) {
							if (inputStream != null)
								inputStream.close();
						} else {
							copyAssets(inputStream, sbRoot.toString() + name);
							try {
								scanFile(sbRoot.toString() + name);
							} catch (Exception e) {
								e.printStackTrace();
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
	 * Takes ownership of inputStream and closes it on every path. The output is truncated and
	 * rewritten in 1024-byte chunks until read returns -1; errors are logged, not thrown.
	 */
	private void copyAssets(InputStream inputStream, String strOut) {
		FileOutputStream fos = null;
		try {
			int count = 0;
			byte[] buffer = new byte[1024];

			if (inputStream != null) {
				fos = new FileOutputStream(strOut, false);

				while ((count = inputStream.read(buffer)) > 0)
					fos.write(buffer, 0, count);
			} else
				Log.i(TAG, "asset stream is null");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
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
	 * Asks the media scanner to index the file, then inserts a row flagged as ringtone,
	 * notification and alarm but not music, titled with the file name, e.g. tone.mp3. Any failure
	 * is logged and swallowed.
	 */
	public void scanFile(String strfile) {
		try {
			Log.i(TAG, "scan: " + strfile);
			File file = new File(strfile);
			Uri uri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			ContentValues cvs = new ContentValues();
			cvs.put(MediaStore.MediaColumns.DATA, strfile);
			cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
			cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
			getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(strfile), cvs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
