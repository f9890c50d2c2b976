/*
 * Plays audio files from a list of paths passed in the starting Intent, one at a time, with
 * play/pause, previous/next and a seek bar, and opens SetActivity for the current file when a
 * touch is released. Clicks, seek-bar changes, the completion listener and a one-second Timer all
 * post message codes to one Handler, which changes the views. The one MediaPlayer made in initView
 * is reused: a track change, completion or onPause resets it before a new data source is set, and
 * onDestroy releases it after the timer is cancelled. Title, duration and size come from a
 * MediaStore row whose path matches the file, and the window background from a raw resource named
 * after the file. Helper methods insert a file into MediaStore with ringtone, notification or
 * alarm flags and make it a system default.
 */
package com.PrisaRia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.rw.utils.Definition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click and seek-bar listener, so onClick tells the buttons apart by view
 * id.
 */
public class PlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "PlayerActivity";
	/**
	 * Message codes for hander. Only SEEK_PROGRESS carries data: an Integer progress value in
	 * msg.obj.
	 */
	public static final int SEEK_PROGRESS = 1004;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;

	private Button btnPlay, btnPause;
	private Button btnPrev, btnNext;
	private TextView tvTitle;
	private TextView tvTime, tvName, tvFilesize;
	private TextView tvWarning;
	private SeekBar seekBar;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. The Timer thread posts
	 * to it and does not touch views itself.
	 */
	private Handler hander;
	private MediaPlayer mediaPlayer;

	/**
	 * Set only by the pause button. It tells the play button to resume with start() rather than
	 * load the file again. A track change, completion or onPause clears it, so the next play
	 * reloads the file from the start.
	 */
	private boolean bPause = false;
	private ArrayList<String> list;
	/**
	 * Index into list, read from the "cur_pos" extra with a default of 0. Prev/next clamp it to
	 * 0..size-1, and setBackImg, setTextViewData and the play button check its range before use.
	 */
	private int iCurPos;
	private TimerTask timerTask;
	private Timer timer;

	private static boolean bWarning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);

		Intent intent = getIntent();
		iCurPos = intent.getIntExtra("cur_pos", 0);
		// May be null when the extra is absent; showButton, setBackImg, setTextViewData, play and
		// onTouchEvent check for that.
		list = (ArrayList<String>) intent.getSerializableExtra("list");
		hander = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SEEK_PROGRESS:
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);
					// Converts a percent to milliseconds by multiplying first, to keep precision:
					// a 200000 ms track at progress 25 of max 100 seeks to 200000*25/100 = 50000
					// ms. The int product stays in range while the duration is under 21474836 ms.
					int iMillis = mediaPlayer.getDuration() * progress
							/ seekBar.getMax();
					mediaPlayer.seekTo(iMillis);
					break;
				case SHOW_PLAY:
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
					break;
				case SHOW_PAUSE:
					btnPlay.setVisibility(View.GONE);
					btnPause.setVisibility(View.VISIBLE);
					break;
				case UPDATE_PROGRESS:
					if (mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// Skips the update while the duration is zero or negative, so there is no
						// division by zero.
						if (totalLen > 0) {

							String strObj = Definition.FormatTime(curLen) + "/"
									+ Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							// For example, 30000 ms of 120000 ms gives 100*30000/120000 = 25.
							seekBar.setProgress(seekBar.getMax() * curLen
									/ totalLen);
						}
					}
				}
			}
		};

		initView();

		// Runs on the Timer thread at once and then every 1000 ms. It posts only while the player
		// is playing, so the time and bar stay still while paused.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					hander.sendEmptyMessage(UPDATE_PROGRESS);
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, 0, 1000);

	}

	private void initView() {

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.app_name));
		tvName = (TextView) findViewById(R.id.tv_name);
		tvFilesize = (TextView) findViewById(R.id.tv_size);
		tvTime = (TextView) findViewById(R.id.tv_time);

		tvWarning = (TextView) findViewById(R.id.tv_warning);
		tvWarning.setText(getString(R.string.txt_howto_setup));

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// A max of 100 makes progress a percent; the SEEK_PROGRESS and UPDATE_PROGRESS conversions
		// both divide or multiply by getMax.
		seekBar.setMax(100);

		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);

		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);

		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);

		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		// Runs after all views are found, since both methods write to them.
		setBackImg(iCurPos);
		setTextViewData(iCurPos);

		showButton();

		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);

		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				// Reset puts the player back in the idle state. With bPause cleared, the next play
				// press sets the data source again instead of calling start on a finished player.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY);
				// keep only the total length part of "current/total"
				String strText = tvTime.getText().toString();
				// For text such as a/b only b remains. With no slash, lastIndexOf gives -1, so the
				// whole text is kept.
				tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
				seekBar.setProgress(0);
			}

		});

		// The banner is added to the ad_layout container and its request starts at once.
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * A null, empty or one-item list hides both buttons. For three items: position 0 shows only
	 * next, position 1 shows both, and position 2 shows only prev.
	 */
	private void showButton() {
		if (list == null || list.size() == 0 || list.size() == 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			return;
		}
		if (iCurPos == 0) {
			btnPrev.setVisibility(View.GONE);
			if (iCurPos < list.size() - 1) {
				btnNext.setVisibility(View.VISIBLE);
			}

		}
		if (iCurPos > 0 && iCurPos < list.size() - 1) {
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}

		if (iCurPos == list.size() - 1) {
			btnNext.setVisibility(View.GONE);
			if (iCurPos > 0)
				btnPrev.setVisibility(View.VISIBLE);

		}
	}

	public void onClick(View v) {
		// SHOW_PAUSE is posted first so the button flips at once; each failure path posts
		// SHOW_PLAY to flip it back.
		if (v.getId() == btnPlay.getId()) {
			hander.sendEmptyMessage(SHOW_PAUSE);
			if (bPause == true) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			} else {
				// A fresh start sets the data source on a player left idle by construction,
				// completion, onPause or a failed attempt.
				if (list != null && iCurPos >= 0 && iCurPos < list.size()) {
					if (mediaPlayer != null) {
						try {
							mediaPlayer.setDataSource(list.get(iCurPos));
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							// Reset after a failure lets a later attempt set a data source again.
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						} catch (IOException e) {
							e.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(SHOW_PLAY);
			bPause = true;
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.pause();
		} else if (v.getId() == btnPrev.getId()) {
			// Clamps at 0. Prev and next are only visible for lists of two or more items, so list
			// is non-null on these paths.
			iCurPos--;
			if (iCurPos < 0) {
				iCurPos = 0;
			}
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);

			seekBar.setProgress(0);
			try {
				bPause = false;
				// Both branches end in reset. A playing player is stopped first, before the new
				// source is set.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				} else {
					mediaPlayer.reset();
				}

				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();
				hander.sendEmptyMessage(SHOW_PAUSE);
			} catch (IllegalStateException e) {
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			}
		} else if (v.getId() == btnNext.getId()) {
			iCurPos++;
			// Clamps at the last index, size-1.
			if (iCurPos == list.size()) {
				iCurPos--;
			}
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);

			seekBar.setProgress(0);
			try {
				bPause = false;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				} else {
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();
				hander.sendEmptyMessage(SHOW_PAUSE);
			} catch (IllegalStateException e) {
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			}
		}
	}

	public void onProgressChanged(SeekBar seekBar, int porgress,
			boolean fromUser) {
		Log.i(TAG, "porgress=" + porgress);
		// fromUser skips the setProgress calls from UPDATE_PROGRESS and SEEK_PROGRESS, so those do
		// not loop back into more seeks. Seeking is ignored while playback is paused or stopped.
		if (fromUser && mediaPlayer.isPlaying()) {
			Message msg = new Message();
			msg.what = SEEK_PROGRESS;
			msg.obj = porgress;
			hander.sendMessage(msg);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Uses the raw resource named like the ringtone file (without suffix) as
	 * window background, falling back to the default player background.
	 */
	private void setBackImg(int pos) {
		// For example, "/sdcard/tones/bell.mp3" looks up raw/bell. getIdentifier returns 0 when no
		// such resource exists, so R.raw.player is used. A path with no slash, or a name with no
		// dot, leaves the background unchanged.
		if (list == null || pos < 0 || pos >= list.size())
			return;

		String strFile = list.get(pos);
		int lastSlashPos = strFile.lastIndexOf('/');

		if (lastSlashPos > -1) {
			String ringname = strFile.substring(lastSlashPos + 1);
			int lastFuffixPos = ringname.lastIndexOf('.');

			if (lastFuffixPos > -1) {
				String ringname_noSuffix = ringname
						.substring(0, lastFuffixPos);
				int iBackground = getResources().getIdentifier(
						ringname_noSuffix, "raw", getPackageName());
				if (iBackground != 0) {
					getWindow().setBackgroundDrawableResource(iBackground);
				} else {
					getWindow().setBackgroundDrawableResource(R.raw.player);
				}

			}
		}

	}

	private void setTextViewData(int pos) {
		if (list == null || pos < 0 || pos >= list.size())
			return;
		// Clears the time so an old value does not stay when no MediaStore row matches; the name
		// and size views keep their earlier text.
		tvTime.setText("");
		String strFile = list.get(pos);

		String[] cursor_cols = { MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DATA };

		// Reads all external audio rows in title-key order and compares each DATA path, ignoring
		// case, with the file. The first match fills the views and ends the loop.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, null,
				null, MediaStore.Audio.Media.TITLE_KEY);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String strData = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				if (!strData.equalsIgnoreCase(strFile)) {
					continue;
				}
				int time = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

				tvName.setText(title);
				tvTime.setText(Definition.FormatTime(time));
				tvFilesize.setText(Definition.FormatFileSize(size));

				break;
			}
			// Runs after the loop ends, whether by break or by running out of rows.
			cursor.close();
		}

	}

	protected void onPause() {
		// Playback stops when the activity leaves the foreground. Coming back needs a fresh play,
		// which starts the file from the beginning.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(SHOW_PLAY);
		}
		super.onPause();
	}

	protected void onDestroy() {
		// The timer is cancelled before release, so no new ticks call isPlaying on the released
		// player.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * 
	 * @param strFile
	 *            ringtone's file
	 * @param settype
	 *            Type to operation,1 for ringtone,2 for notification,4 for
	 *            alarm
	 * @return true if the ringtone was added and set
	 */
	private boolean addAndSetRingtone(final String strFile, final int settype) {
		// True only when the insert returned a Uri. settype goes straight to RingtoneManager,
		// whose TYPE_ constants are the 1, 2 and 4 above.
		boolean bRet = false;
		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			bRet = true;
		}
		return bRet;
	}

	private Uri addRingtone(final String strFile, final int settype) {
		ContentValues cvs = new ContentValues();
		Uri localUri = null;
		cvs.put(MediaStore.MediaColumns.DATA, strFile);
		File file = new File(strFile);
		// The title is the full file name, extension included. File.length gives 0 for a file that
		// does not exist.
		cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, file.length());
		cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		// A settype other than the three types leaves all four flags unset.
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			// For "set as ringtone"
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);

		} else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
			// For "set as notification"
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);

		} else if (settype == RingtoneManager.TYPE_ALARM) {
			// For "set as alarm tone"
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		// getContentUriForPath picks the internal or external audio table from the path.
		localUri = MediaStore.Audio.Media
				.getContentUriForPath(strFile);

		// Any row with the same path is deleted first, so the insert makes one row for the file.
		// The insert may return null, which callers treat as failure.
		getContentResolver().delete(
				localUri,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { strFile });


		return getContentResolver().insert(localUri, cvs);
	}
	
	/**
	 * choose one contact for the new ringtone.
	 * @param strFile
	 *            ringtone's file
	 * @return true if the contact chooser was started
	 */
	private boolean chooseContactForRingtone(final String strFile) {
		boolean bRet = false;
		// Inserts the file as a ringtone, then opens this package's ChooseContactActivity with
		// ACTION_EDIT on the new row, using request code 2. Any exception from starting it, as
		// well as a null Uri, ends in the failure toast and a false result.
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if (localUri != null) {
			try {
				Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
				String packagename = getPackageName();
				String strClass = packagename + ".ChooseContactActivity";
				localIntent.setClassName(packagename, strClass);
				startActivityForResult(localIntent, 2);
				bRet = true;
				return bRet;
			} catch (Exception localException) {
				// falls through to the failure tip
			}
		}
		Toast.makeText(PlayerActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return bRet;
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK results are handled. The picked Uri becomes the default for the type
		// equal to requestCode; other codes change nothing.
		if (resultCode == RESULT_OK) {
			Uri localUri = (Uri) data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (localUri != null) {
				switch (requestCode) {

				case RingtoneManager.TYPE_RINGTONE:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_RINGTONE, localUri);
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_NOTIFICATION, localUri);
					break;
				case RingtoneManager.TYPE_ALARM:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_ALARM, localUri);
					break;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A release anywhere the child views do not consume opens SetActivity with the current file
	 * path and hides the setup hint. An invalid list or position shows a toast instead. The method
	 * always returns true.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			hander.sendEmptyMessage(SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
				Toast.makeText(getApplicationContext(),
						R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent localIntent = new Intent(PlayerActivity.this,
					SetActivity.class);
			localIntent.putExtra("file", list.get(iCurPos));

			startActivity(localIntent);
			tvWarning.setVisibility(View.GONE);

			break;
		}
		return true;
	}
}
