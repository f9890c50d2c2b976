/*
 * Splash screen that checks external storage, then after three seconds copies the bundled .mp3
 * assets to a per-package, per-version folder on the card and opens the tabbed main screen.
 * canStart either shows an alert that ends the process or lets the delayed runnable run. That
 * runnable calls releaseAssets, which hands each asset stream to copyAssets and each new file to
 * scanFile for MediaStore registration. One Handler carries both the delayed copy and the message
 * that launches TabActivity, and onDestroy clears both.
 */
package com.synenix;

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
     * Created on the main thread in onCreate, so the delayed copy and the launch message both run
     * there, one after the other.
     */
    private Handler handler;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Any message, whatever its what, opens the tabs; finish() then drops the splash
                // from the back stack, so Back from the tabs does not return here.
                Intent intent = new Intent(RingWallActivity.this, TabActivity.class);
                RingWallActivity.this.startActivity(intent);
                RingWallActivity.this.finish();
            }

        };

        // Without a usable card only the alert shows; the delayed copy below is not scheduled.
        if (!canStart()) {
            return;
        }

        // After 3000 ms the copy runs first and only then is the launch message queued, so newly
        // copied files are on the card and registered before TabActivity starts.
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
     * Returns true only for MEDIA_MOUNTED; read-only, shared and every other state each show their
     * own alert and return false.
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
        // Not cancelable, so Back cannot dismiss it and OK is the only way out.
        new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RingWallActivity.this.finish();
                        // The alert is final: finish() alone would leave the process running, so it
                        // is ended.
                        System.exit(0);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Copies only when the target folder does not exist yet, so later starts with the same version
     * skip the step, while a new version string gives a new folder and a fresh copy.
     */
    private void releaseAssets() {
        File fRootDir = null;
        StringBuilder sbRoot = new StringBuilder();
        // Path is external storage, then RINGWALL_ROOT_DIRECTORY, then the package name, then the
        // version when it is not empty, always ending in a separator so asset names can be
        // appended directly.
        sbRoot.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator)
                .append(getPackageName()).append(File.separator);
        String strVersion = Definition.getAppVersion(getApplicationContext());
        if (strVersion.length() > 0) {
            sbRoot.append(strVersion).append(File.separator);
        }
        fRootDir = new File(sbRoot.toString());
        if (!fRootDir.exists()) {
            fRootDir.mkdirs();
            try {
                // list("") gives only top-level asset names; any name without the case-sensitive
                // .mp3 suffix, such as a folder, is skipped.
                String[] assetList = getAssets().list("");
                Log.i(TAG, "asset=" + assetList.length);
                for (String name : assetList) {
                    Log.i(TAG, "name=" + name);
                    if (name.endsWith(".mp3")) {
                        InputStream asset = getAssets().open(name);
                        String strOut = sbRoot.toString() + name;
                        File outFile = new File(strOut);
                        // copyAssets normally closes the stream, so when it is skipped for a file
                        // already present the stream is closed here.
                        if (outFile.exists()) {
                            if (asset != null) {
                                asset.close();
                            }
                        } else {
                            copyAssets(asset, sbRoot.toString() + name);
                            try {
                                scanFile(sbRoot.toString() + name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException from listing or opening an asset stops the loop; the folder
                // already exists by then, so later starts skip the copy.
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes ownership of asset and closes it in every case; the output is truncated (append false)
     * and filled in 1024-byte chunks. A null stream writes nothing.
     */
    private void copyAssets(InputStream asset, String strOut) {
        int length;
        byte[] buffer = new byte[1024];
        FileOutputStream out = null;
        try {
            if (asset == null) {
                Log.i(TAG, "asset stream is null");
            } else {
                out = new FileOutputStream(strOut, false);
                // read returns -1 at end of stream, ending the loop; a 2500-byte asset is written
                // as 1024, 1024, then 452 bytes.
                while ((length = asset.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers a file two ways: the broadcast asks the media scanner to index it, and the insert
     * adds a row flagged for ringtone, notification and alarm use but not music. Any exception is
     * logged and swallowed.
     */
    public void scanFile(String strfile) {
        try {
            Log.i(TAG, "scan: " + strfile);
            File file = new File(strfile);
            Uri data = Uri.fromFile(file);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));

            ContentValues cvs = new ContentValues();
            cvs.put(MediaStore.Audio.Media.DATA, strfile);
            cvs.put(MediaStore.Audio.Media.TITLE, file.getName());
            cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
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
