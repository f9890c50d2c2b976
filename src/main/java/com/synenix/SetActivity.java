/*
 * Lets the user make one audio file, whose path arrives in the "file" extra, the default ringtone,
 * notification sound or alarm, or give it to a contact. Each choice goes through addRingtone,
 * which updates or inserts that file's MediaStore row with flags for the chosen use.
 * addAndSetRingtone then makes the returned row the system default, while chooseContactForRingtone
 * opens a contact picker on that row. Each outcome is reported with a toast.
 */
package com.synenix;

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

public class SetActivity extends Activity implements View.OnClickListener {
    private Button btnSetRing;
    private Button btnSetAlarm;
    private Button btnSetMessage;
    private Button btnSetContact;
    private String strRing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);

        // All four buttons act on this path; without the extra it stays null, and new File(null)
        // in addRingtone throws a NullPointerException.
        strRing = getIntent().getStringExtra("file");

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
        // Buttons are matched by view id; a click from any other view does nothing.
        if (v.getId() == btnSetRing.getId()) {
            if (addAndSetRingtone(strRing, RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == btnSetContact.getId()) {
            // The contact path shows its own failure toast, so none is added here.
            chooseContactForRingtone(strRing);
        } else if (v.getId() == btnSetMessage.getId()) {
            if (addAndSetRingtone(strRing, RingtoneManager.TYPE_NOTIFICATION)) {
                Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == btnSetAlarm.getId()) {
            if (addAndSetRingtone(strRing, RingtoneManager.TYPE_ALARM)) {
                Toast.makeText(this, getString(R.string.tip_set_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when the file's MediaStore row was updated or inserted; the system-wide
     * default for settype then points at that row.
     */
    private boolean addAndSetRingtone(String strFile, int settype) {
        boolean bset = false;
        Uri localUri = addRingtone(strFile, settype);
        if (localUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
            bset = true;
        }
        return bset;
    }

    /**
     * For the three known types exactly one of the ringtone, notification and alarm flags is true
     * and music is false; any other type leaves all four flags unset. SIZE is read from disk now
     * and is 0 when the file does not exist.
     */
    private Uri addRingtone(String strFile, int settype) {
        ContentValues cvs = new ContentValues();
        cvs.put(MediaStore.Audio.Media.DATA, strFile);
        File file = new File(strFile);
        cvs.put(MediaStore.Audio.Media.TITLE, file.getName());
        cvs.put(MediaStore.Audio.Media.SIZE, file.length());
        cvs.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        if (settype == RingtoneManager.TYPE_RINGTONE) {
            cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
            cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
        } else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
            cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
            cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
        } else if (settype == RingtoneManager.TYPE_ALARM) {
            cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
            cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
        }

        // The same table Uri is used for the lookup and for any insert, so both act on one table.
        Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
        // Updates the row this path already has (such as the one RingWallActivity.scanFile added)
        // instead of replacing it, so repeated taps leave one row whose flags match the latest
        // choice, and a default or contact set by an earlier tap still points at that row. Only a
        // path with no row gets one inserted.
        Uri rowUri = Definition.updateMediaRow(getContentResolver(), localUri, strFile, cvs);
        if (rowUri != null) {
            return rowUri;
        }
        return getContentResolver().insert(localUri, cvs);
    }

    /**
     * Flags the file as a ringtone first so the picker gets a row to act on, then opens this
     * package's ChooseContactActivity with ACTION_EDIT on that row, request code 2. A null row or
     * any exception while launching ends in the failure toast and false.
     */
    private boolean chooseContactForRingtone(String strFile) {
        Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
        if (localUri != null) {
            try {
                Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
                String packname = getPackageName();
                String strClass = packname + ".ChooseContactActivity";
                localIntent.setClassName(packname, strClass);
                startActivityForResult(localIntent, 2);
                return true;
            } catch (Exception localException) {
            }
        }
        Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
        return false;
    }
}
