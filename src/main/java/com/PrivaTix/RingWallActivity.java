/*
 * Shows a splash screen, checks that external storage is mounted, and after three seconds copies
 * the bundled .mp3 assets into a versioned folder on external storage before opening TabActivity.
 * Each copied file is announced to the media scanner and inserted into MediaStore as a ringtone,
 * notification and alarm sound. The delayed runnable and the launch message share one Handler: the
 * runnable does the copy, then posts the message whose handler starts the tabs. If storage is not
 * mounted, nothing is scheduled and only the exit alert remains.
 */
package com.PrivaTix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
	private Handler handler;
	private final static String TAG = "RingWallActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Any message launches TabActivity; its content is ignored. Finishing the splash keeps
		// Back from returning to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(RingWallActivity.this,
						TabActivity.class);
				RingWallActivity.this.startActivity(intent);
				RingWallActivity.this.finish();
			}
		};
		// Returning here leaves the handler idle, so the alert from canStart is the only way
		// forward.
		if (!canStart()) {
			return;
		}
		// The runnable and the message both run on the thread that built the handler. The copy
		// always completes before the launch message is sent.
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
	 * Any storage state other than "mounted" shows a blocking alert and returns false, so the
	 * delayed copy and the tab launch are not scheduled.
	 */
	public boolean canStart() {
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		}
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}

	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message);
		localBuilder
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								RingWallActivity.this.finish();
								// finish alone would leave the process alive; exit ends it once
								// the user confirms the alert.
								System.exit(0);
							}
						}).setCancelable(false).show();
	}

	/**
	 * Builds <external storage>/RingWall/<package>/<version>/, for example
	 * .../RingWall/com.PrivaTix/1.2/. The version segment is left out when getAppVersion
	 * returns an empty string.
	 */
	private void releaseAssets() {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory()).append(
				File.separator);
		sb.append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator);
		sb.append(this.getPackageName()).append(File.separator);
		String strVersion = Definition.getAppVersion(getApplicationContext());
		if (strVersion.length() > 0) {
			sb.append(strVersion).append(File.separator);
		}
		File fRootDir = new File(sb.toString());
		// The copy runs only when the target folder is missing. Once the folder exists, later
		// launches skip the whole block, even if files inside it were removed.
		if (!fRootDir.exists()) {
			fRootDir.mkdirs();
			try {
				// list("") returns the top level of the assets folder. Non-.mp3 entries are
				// skipped.
				String[] asset = getAssets().list("");
				Log.i(TAG, "asset=" + asset.length);
				for (int i = 0; i < asset.length; i++) {
					String name = asset[i];
					Log.i(TAG, "name=" + name);
					if (name.endsWith(".mp3")) {
						InputStream is = getAssets().open(name);
						File file = new File(sb.toString() + name);
						// A file that already exists is not overwritten, and its asset stream is
						// closed before moving on.
						if (file.exists()) {
							if (is != null) {
								is.close();
								is = null;
							}
							continue;
						}
						// copyAssets closes is itself, so the stream is not closed again here.
						copyAssets(is, sb.toString() + name);
						try {
							scanFile(sb.toString() + name);
						} catch (Exception e) {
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
	 * Streams the asset into tofile in 1024-byte chunks and truncates any existing file. Errors
	 * are only printed, so a failed copy can leave a partial file. Both streams are closed in
	 * finally.
	 */
	private void copyAssets(InputStream is, String tofile) {
		FileOutputStream fos = null;
		try {
			if (is == null) {
				Log.i(TAG, "asset stream is null");
				if (is != null) {
					is.close();
					is = null;
				}
				if (fos != null) {
					fos.close();
					fos = null;
				}
				return;
			}
			fos = new FileOutputStream(tofile, false);
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) > 0) {
				fos.write(buffer, 0, byteCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;
			}
		}
	}

	/**
	 * Requests a media scan of the file, then inserts a MediaStore row for it flagged as ringtone,
	 * notification and alarm but not music. Any exception is printed and swallowed.
	 */
	public void scanFile(String strfile) {
		try {
			Log.i(TAG, "scan: " + strfile);
			File file = new File(strfile);
			Uri uri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			ContentValues values = new ContentValues();
			// 添加数据流到这个路径
			values.put(MediaStore.MediaColumns.DATA, strfile); 
			// 添加显示名称
			values.put(MediaStore.MediaColumns.TITLE, file.getName()); 
			// 添加文件类型
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// 作为铃声
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			// 作为通知
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			// 作为闹钟
			values.put(MediaStore.Audio.Media.IS_ALARM, true); 
			// 不作为音乐
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// The content URI is chosen from the path, picking the internal or external audio
			// table.
			Uri uriRingtone = MediaStore.Audio.Media.getContentUriForPath(strfile);
			ContentResolver resolver = getContentResolver();
			resolver.insert(uriRingtone, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
