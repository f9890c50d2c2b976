/*
 * Shows a splash screen, checks that external storage is mounted, and then opens the tab screen
 * after copying bundled .mp3 assets to storage. The copied sounds are registered with the media
 * scanner and the MediaStore. A single Handler carries both steps: a Runnable posted 3000 ms after
 * onCreate runs releaseAssets and then sends an empty message. Handling that message starts
 * TabActivity and finishes the splash. If storage is not writable, nothing is posted and only the
 * alert remains. onDestroy clears the handler's queue, so the copy and the launch happen only if
 * the splash is still alive when the delay ends.
 */
package com.PrisaRia;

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
			
	/**
	 * Holds both the delayed copy Runnable and the launch message, so removing its callbacks in
	 * onDestroy cancels both.
	 */
	private Handler handler;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // The message's contents are ignored: any message launches TabActivity and finishes this
        // activity, so the splash is not left on the back stack.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)   
            {                                      
                // starting a new Intent
                Intent nextScreen = new Intent(RingWallActivity.this, TabActivity.class);
                RingWallActivity.this.startActivity(nextScreen);
                finish();
            }
        };
        
        // Without a usable card the alert stays up and nothing is copied; its OK button ends the
        // process.
        if (!canStart())
        {
            return;
        }
        // The Runnable runs on this Handler's thread, and releaseAssets returns before the message
        // is queued, so the tabs open only once every copy and scan has been attempted.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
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
     * Returns true only for MEDIA_MOUNTED. Read-only and shared cards each get their own alert,
     * and any other state, such as an unmounted card, falls through to the no-card message.
     */
    public boolean canStart()
    {
    	String state = Environment.getExternalStorageState();
    	if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
    	{
    		showFinalAlert(getResources().getText(R.string.sdcard_readonly));
    	}
    	else if (state.equals(Environment.MEDIA_SHARED))
    	{
    		showFinalAlert(getResources().getText(R.string.sdcard_shared));
    	}
    	else if (!state.equals(Environment.MEDIA_MOUNTED))
    	{
    		showFinalAlert(getResources().getText(R.string.no_sdcard));
    	}
    	return state.equals(Environment.MEDIA_MOUNTED);
    }
    
	/**
	 * The dialog cannot be cancelled, so Back does not dismiss it. Its only button finishes the
	 * activity and ends the process with System.exit(0).
	 */
	private void showFinalAlert(CharSequence message)
	{
		CharSequence title = getResources().getText(R.string.alert_title_failure);	
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.alert_ok_button,	new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
					System.exit(0);
				}
			})
			.setCancelable(false)
			.show();
	}
		
    /**
     * Builds a path like <external>/<RINGWALL_ROOT_DIRECTORY>/<package>/<version>/, leaving out
     * the version segment when getAppVersion returns an empty string. Files are copied only when
     * this directory did not exist beforehand. A new version therefore gets a fresh copy in a new
     * directory, while files deleted from an existing directory are not restored.
     */
    private void releaseAssets()
    {
		StringBuilder root = new StringBuilder();
		root.append(Environment.getExternalStorageDirectory())
			.append(File.separator)
			.append(Definition.RINGWALL_ROOT_DIRECTORY)
			.append(File.separator)
			.append(getPackageName())
			.append(File.separator);
		
		String strVersion = Definition.getAppVersion(getApplicationContext()) ;
		if (strVersion.length() > 0)
		{
			root.append(strVersion)
				.append(File.separator);			
		}
		
		File dir = new File (root.toString());
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		else
		{
			return;
		}
		
		try
		{
			// list("") returns only top-level asset entries, and the case-sensitive ".mp3" check
			// below picks which of them are copied.
			String[] assets_name = getAssets().list("");
			Log.i(TAG, "asset=" + assets_name.length);
			String name;
			for (int i=0; i<assets_name.length; i++)
			{
				name = assets_name[i];
				Log.i(TAG, "name="+name);
				if (name.endsWith(".mp3"))
				{
					InputStream is = getAssets().open(name);
					String local_file = root.toString() + name;					
					File out = new File(local_file);
					// The stream was opened before this check, so it is closed here before
					// skipping a file that already exists.
					if (out.exists())
					{
						if (is != null)
						{
							is.close();
							is = null;
						}
						continue;
					}
					copyAssets(is, root.toString() + name);
					try
					{
						scanFile(root.toString() + name);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}					
				}
			}			
		}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Takes ownership of the stream: both it and the output are closed in finally whatever
     * happens. The target file is truncated, not appended to, and is filled in 1024-byte chunks
     * until read stops returning a positive count. Errors are printed, and the caller continues
     * with the next asset.
     */
    private void copyAssets(InputStream is, String strOut)
    {
    	FileOutputStream fos = null;
    	try
    	{
        	if (is == null)
        	{
        		Log.i(TAG, "asset stream is null");
        		return;
        	}
    		fos = new FileOutputStream(strOut, false);
    		byte[] buf = new byte[1024];
			int length = 0;
			while ((length = is.read(buf)) > 0)
			{
			    fos.write(buf, 0, length);
			}	    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (is != null)
    		{
    			try
    			{
    				is.close();
    			}
    			catch(IOException e)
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
    			catch(IOException e)
    			{
    				e.printStackTrace();
    			}    			
    		}
    	}

    }
    
    /**
     * Asks the media scanner to scan the file by broadcast, then inserts a row flagged as
     * ringtone, notification and alarm but not music. getContentUriForPath picks the content table
     * from the path. Any exception is printed rather than thrown.
     */
    public void scanFile(String path)
    {
		try 
		{
			Log.i(TAG, "scan: " + path);
			File file = new File(path);
			Uri uri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			
			ContentValues cvs = new ContentValues();
			cvs.put(MediaStore.MediaColumns.DATA, path);
			cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		    cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		    cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		    cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		    cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
		    cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);			
			
			//Insert it into the database
			Uri new_uri = MediaStore.Audio.Media.getContentUriForPath(path);
			this.getContentResolver().insert(new_uri, cvs);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	
}
