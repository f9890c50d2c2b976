/*
 * Shows a splash screen, checks external storage and, when the card is mounted, waits three
 * seconds, copies the bundled .mp3 assets to a per-package, per-version folder, registers each
 * copy with the media store, then opens TabActivity and closes itself. Any other storage state
 * shows a blocking alert instead. The copy runs only on a launch that creates the target folder.
 * One Handler carries both the delayed copy and the launch message, so onDestroy can cancel both.
 */
package com.valnoTro;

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

public class RingWallActivity extends Activity
{
	private final static String TAG = "RingWallActivity";
	/**
	 * Created in onCreate on the main thread, so the delayed copy and the tab launch both run on
	 * the UI thread, one after the other.
	 */
	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// Any message opens the tabs whatever its what value; the only sender is the delayed
		// runnable.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// 进入主功能项
				Intent it = new Intent(RingWallActivity.this, TabActivity.class);
				startActivity(it);
				finish(); // Activity跳转后，立即销毁动画Activity
			}
		};

		// Without a usable card the dialog shows and the delayed copy below is not scheduled;
		// the dialog's button ends the process.
		if (!canStart())
		{
			return;
		}

		// The launch message is sent only after releaseAssets returns, so the tabs open after
		// every copy and media insert has finished.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				releaseAssets();
				handler.sendEmptyMessage(0);
			}
		}, 3000);
	}

	@Override
	protected void onDestroy()
	{
		// Leaving the splash early drops the pending copy and tab launch.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Returns true only for MEDIA_MOUNTED. Read-only, shared and every other state each show their
	 * own alert and return false; for example MEDIA_REMOVED reaches the third branch and shows
	 * no_sdcard.
	 */
	public boolean canStart()
	{
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			// only can read;
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}
		else if (strStatus.equals(Environment.MEDIA_SHARED))
		{
			// can not read or write;
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}
		else if (!strStatus.equals(Environment.MEDIA_MOUNTED))
		{
			// no sdcard, exit the app;
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		}
		return strStatus.equals(Environment.MEDIA_MOUNTED);
	}

	private void showFinalAlert(CharSequence message)
	{
		// The dialog cannot be cancelled, so its one button, which finishes and exits the process,
		// is the only way out.
		new AlertDialog.Builder(this).setTitle(
				getResources().getText(R.string.alert_title_failure))// 信息提示
				.setMessage(message).setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
								System.exit(0);
							} }).setCancelable(false).show();
	}
	
	/**
	 * Target is, for example, <external>/RingWall/com.valnoTro/<version>/; the version part
	 * is left out when getAppVersion returns an empty string.
	 */
	private void releaseAssets()
	{
		// /sdcard/RingWall/packageName/version/
		StringBuilder sbRoot = new StringBuilder();
		sbRoot.append(Environment.getExternalStorageDirectory());
		sbRoot.append(File.separator);
		sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
		sbRoot.append(File.separator);
		sbRoot.append(this.getPackageName());
		sbRoot.append(File.separator);
		String strVersion = Definition.getAppVersion(this.getApplicationContext());
		if(strVersion.length()>0)
		{
			sbRoot.append(strVersion);
			sbRoot.append(File.separator);
		}

		File fRootDir = new File(sbRoot.toString());
		// The folder's existence marks a finished first run: if it is already there, nothing is
		// copied or scanned.
		if(!fRootDir.exists())
		{
			//just create the first run;
			fRootDir.mkdirs();
		}
		else
		{
			//the destination directory has been created;
			return;
		}

		try
		{
			// Lists only top-level asset names, and only names ending in lower-case ".mp3" are
			// copied.
			String[] fileList = getAssets().list("");
			Log.i(TAG, "asset=" + fileList.length);
			for(int i=0; i<fileList.length; i++)
			{
				String fileName = fileList[i];
				Log.i(TAG, "name=" + fileName);
				if(fileName.endsWith(".mp3"))
				{
					InputStream asset = getAssets().open(fileName);

					String strOut = sbRoot.toString() + fileName;
					File checkFile = new File(strOut);
					// An existing target is not overwritten; its asset stream is closed here
					// because copyAssets, which would close it, is skipped.
					if(checkFile.exists())
					{
						if(asset!=null)
						{
							asset.close();
						}
						continue;
					}
					copyAssets(asset, sbRoot.toString() + fileName);
					try
					{
						//need free the file resource, then scan the file
						scanFile(sbRoot.toString() + fileName);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites strOut in 1 KB chunks until read returns -1, then closes both streams in finally.
	 * Errors are only printed, so callers cannot tell whether the copy worked.
	 */
	private void copyAssets(InputStream asset, String strOut)
	{
		FileOutputStream fos = null;
		try
		{
			if (asset == null)
			{
				Log.i(TAG, "asset stream is null");
				return;
			}
			fos = new FileOutputStream(strOut, false);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = asset.read(buffer)) > 0)
			{
				fos.write(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (asset != null)
			{
				try
				{
					asset.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * scan the dir or the file;
	 * 
	 * **/
	public void scanFile(String path)
	{
		try
		{
			Log.i(TAG, "scan: " + path);
			
			// Requests a media scan of the file and also inserts its row directly; any exception
			// is printed and dropped.
			File f = new File(path);
			Uri uri = Uri.fromFile(f);
			sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			ContentValues cvs = new ContentValues();
			// DATA ties the row to the path, and getContentUriForPath uses the same path to choose
			// the internal or external audio table.
			cvs.put(MediaStore.MediaColumns.DATA, path);
			cvs.put(MediaStore.MediaColumns.TITLE, f.getName());
			cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			
			//should update to the ringtone table when first run.
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			// Copies are offered as ringtone, notification and alarm at once but kept out of the
			// music list.
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), cvs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
