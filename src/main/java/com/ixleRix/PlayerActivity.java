/*
 * Plays audio files one at a time from a list of paths passed in the starting Intent, showing each
 * file's title, size, length and a background image, and lets the user step through the list.
 * Clicks, seek-bar drags and a once-a-second Timer post message codes to one Handler, which
 * toggles the play and pause buttons, seeks, or refreshes the time text and progress. One
 * MediaPlayer is reused for every track by resetting it, and bPause decides whether play resumes
 * or loads the current file afresh. Releasing a touch opens SetActivity for the current file, and
 * further helpers write a file into MediaStore and make it a default ringtone, notification or
 * alarm sound.
 */
package com.ixleRix;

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
import android.provider.MediaStore.Audio.Media;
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

public class PlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "PlayerActivity";

	// 播放控制-定时器
	private Timer timer;
	/**
	 * Created and scheduled in onCreate and cancelled in onDestroy; the task only posts
	 * UPDATE_PROGRESS, so all UI work stays on the handler's thread.
	 */
	private TimerTask timerTask;

	/**
	 * audio service*
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * True after the pause button, so the next play resumes with start(); cleared on track change,
	 * at the end of a track and in onPause, so play then loads the file again.
	 */
	private boolean bPause = false;
	/**
	 * Message code whose obj carries the seek-bar progress (0..max) as an Integer.
	 */
	public static final int SEEK_PROGRESS = 1004;

	/**
	 * message handler*
	 */
	private Handler hander;
	/**
	 * Codes handled by hander: show the play button, show the pause button, or refresh the time
	 * text and progress.
	 */
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;

	/** UI element */
	private static boolean bWarning = true;
	private TextView tvWarning;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvFilesize;
	private SeekBar seekBar;
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;
	/**
	 * File paths from the "list" extra; may be null, which every use checks except the prev and
	 * next handlers in onClick.
	 */
	private ArrayList<String> list;
	/**
	 * Index into list taken from the "cur_pos" extra, 0 when absent; prev and next keep it between
	 * 0 and the last index.
	 */
	private int iCurPos;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		Intent intent = getIntent();
		iCurPos = intent.getIntExtra("cur_pos", 0);
		list = (ArrayList<String>) intent.getSerializableExtra("list");

		// Created on the main thread, so messages posted from the Timer thread are handled on the
		// main thread, where views may be touched.
		hander = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PlayerActivity.SEEK_PROGRESS:
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);
					// Maps the percentage to milliseconds, multiplying before dividing so integer
					// division does not drop it to zero; for example a 200000 ms track at progress
					// 25 of max 100 seeks to 200000*25/100 = 50000 ms.
					int iMillis = mediaPlayer.getDuration()
							* progress.intValue() / seekBar.getMax();
					mediaPlayer.seekTo(iMillis);
					break;
				case PlayerActivity.SHOW_PLAY:
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
					break;
				case PlayerActivity.SHOW_PAUSE:
					btnPlay.setVisibility(View.GONE);
					btnPause.setVisibility(View.VISIBLE);
					break;
				case PlayerActivity.UPDATE_PROGRESS:
					if (mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// Guards the division below against a zero or negative duration.
						if (totalLen > 0) {
							String strObj = Definition.FormatTime(curLen) + "/"
									+ Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							// For example 30000 ms played of 120000 ms gives 100*30000/120000 =
							// 25.
							seekBar.setProgress(seekBar.getMax() * curLen
									/ totalLen);
						}
					}
					break;
				}
			}
		};

		// Runs after hander is assigned because the completion listener set up in initView posts
		// to it.
		initView();

		// 播放控制-定时器
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					hander.sendEmptyMessage(PlayerActivity.UPDATE_PROGRESS);
			}
		};
		timer = new Timer();
		// First run at once, then every 1000 ms until onDestroy cancels it.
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
		// A maximum of 100 makes progress a percentage; SEEK_PROGRESS and UPDATE_PROGRESS both
		// scale by getMax().
		seekBar.setMax(100);

		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		// Both helpers do nothing when iCurPos is outside the list.
		setBackImg(iCurPos);
		setTextViewData(iCurPos);
		showButton();

		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);
		// The single player lives until onDestroy releases it; every track change resets it to the
		// idle state so setDataSource may be called again.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Resetting returns the player to idle, and clearing bPause makes the next play
				// load the file again instead of calling start() on an idle player.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				// keep only the total length part of "current/total"
				String strText = tvTime.getText().toString();
				// For example "01:23/03:45" becomes "03:45"; without a '/' lastIndexOf gives -1
				// and the whole text is kept.
				tvTime.setText(strText
						.substring(strText.lastIndexOf('/') + 1));
				seekBar.setProgress(0);
			}
		});

		// 广告
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		// The banner is added at runtime into the ad_layout container from the play layout.
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * With three items: position 0 hides prev and shows next, position 1 shows both, position 2
	 * hides next and shows prev; a null list or one of fewer than two items hides both.
	 */
	private void showButton() {
		if (list != null && list.size() != 0 && list.size() != 1) {
			if (iCurPos == 0) {
				btnPrev.setVisibility(View.GONE);

				// not last item
				if (iCurPos < (list.size() - 1))
					btnNext.setVisibility(View.VISIBLE);
			}

			if (iCurPos > 0
					&& iCurPos < (list.size() - 1)) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}

			// last item
			if (iCurPos == (list.size() - 1)) {
				btnNext.setVisibility(View.GONE);

				if (iCurPos > 0)
					btnPrev.setVisibility(View.VISIBLE);
			}
		} else {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}

	/**
	 * Buttons are told apart by view id; all four share this listener.
	 */
	public void onClick(View v) {
		if (v.getId() == btnPlay.getId() // play
		) {
			hander.sendEmptyMessage(PlayerActivity.SHOW_PAUSE);

			// bPause separates resume from a fresh load. It is set on pause and cleared on track
			// change, at the end of a track and in onPause, so the next play calls setDataSource
			// again.
			if (bPause) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			} else {
				// Refuses to load when there is no valid current file and shows the no-play tip;
				// the pause button set just before stays visible.
				if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
					Toast.makeText(getApplicationContext(),
							R.string.tip_no_play, Toast.LENGTH_SHORT).show();
					return;
				}

				if (mediaPlayer != null) {
					try {
						// Valid only in the idle state, which a new player, a reset or the
						// completion listener leaves it in.
						mediaPlayer.setDataSource(list.get(iCurPos));

						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						// Each failure resets the player so a later play can set a data source
						// again, and puts the play button back.
						mediaPlayer.reset();
						hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mediaPlayer.reset();
						hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
					} catch (IOException e) {
						e.printStackTrace();
						mediaPlayer.reset();
						hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
					}
				}
			}
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);

			bPause = true;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} else if (v.getId() == btnPrev.getId()) {
			// Clamped at 0, so at the first item the same file is reloaded from the start.
			iCurPos--;
			if (iCurPos < 0)
				iCurPos = 0;
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);

			seekBar.setProgress(0);
			try {
				bPause = false;
				// Both branches end in reset so setDataSource is legal below; stop is called only
				// while playing.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				} else {
					mediaPlayer.reset();
				}

				mediaPlayer.setDataSource(list.get(iCurPos));

				mediaPlayer.prepare();
				mediaPlayer.start();
				hander.sendEmptyMessage(PlayerActivity.SHOW_PAUSE);
			} catch (IllegalStateException e) {
				mediaPlayer.reset();
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				e.printStackTrace();
			}
		} else if (v.getId() == btnNext.getId()) {
			iCurPos++;
			// Clamped at the last index, so at the end of the list the same file is reloaded from
			// the start.
			if (iCurPos == (list.size())) {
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
				hander.sendEmptyMessage(PlayerActivity.SHOW_PAUSE);
			} catch (IllegalStateException e) {
				mediaPlayer.reset();
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				e.printStackTrace();
			}
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Also fires for the timer's own setProgress calls; fromUser keeps those from turning into
	 * seeks, and drags while paused move the thumb without seeking.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.i(TAG, "porgress=" + progress);

		if (fromUser && mediaPlayer.isPlaying()) {
			Message msg = new Message();
			msg.what = PlayerActivity.SEEK_PROGRESS;
			msg.obj = progress;
			// The seek runs in the handler, whose setProgress call comes back here with fromUser
			// false and so posts nothing more.
			hander.sendMessage(msg);
		}
	}

	/**
	 * For "/sdcard/ring/bell.mp3" the name "bell" is looked up as a raw resource; getIdentifier
	 * gives 0 when none exists and R.raw.player is used, while a path with no '/' or no '.' leaves
	 * the background unchanged.
	 */
	private void setBackImg(int pos) {
		if (list != null && pos >= 0 && pos < (list.size())) {
			String strFile = list.get(pos);
			// a raw resource named like the file (without extension) serves as background
			int lastSlashPos = strFile.lastIndexOf('/');
			if (lastSlashPos > -1) {
				String ringname = strFile.substring(lastSlashPos + 1);
				int lastFuffixPos = ringname.lastIndexOf('.');
				if (lastFuffixPos > -1) {
					String ringname_noSuffix = ringname.substring(0,
							lastFuffixPos);
					int iBackground = getResources().getIdentifier(
							ringname_noSuffix, "raw", getPackageName());
					if (0 != iBackground)
						getWindow().setBackgroundDrawableResource(iBackground);
					else
						getWindow().setBackgroundDrawableResource(
								R.raw.player);
				}
			}
		}
	}

	/**
	 * Scans all external audio rows ordered by title key and uses the first whose DATA path equals
	 * the file, ignoring case; with no match the time text stays empty and the name and size keep
	 * their previous values.
	 */
	private void setTextViewData(int pos) {
		if (list != null && pos >= 0 && pos < (list.size())) {
			tvTime.setText("");
			String strFile = list.get(pos);

			String[] cols = { Media.TITLE, Media.DURATION, Media.SIZE,
					Media.DATA };
			Cursor cursor = getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, cols, null, null,
					Media.TITLE_KEY);
			if (cursor != null) {
				String strData;
				while (cursor.moveToNext()) {
					strData = cursor.getString(cursor
							.getColumnIndexOrThrow(Media.DATA));
					if (strData.equalsIgnoreCase(strFile)) {
						int time = cursor.getInt(cursor
								.getColumnIndexOrThrow(Media.DURATION));
						String title = cursor.getString(cursor
								.getColumnIndexOrThrow(Media.TITLE));
						long size = cursor.getLong(cursor
								.getColumnIndexOrThrow(Media.SIZE));

						tvName.setText(title);
						tvTime.setText(Definition.FormatTime(time));
						tvFilesize.setText(Definition.FormatFileSize(size));
						break;
					}
				}
				// Closed on both the match and the no-match path, since the break leaves the loop
				// before this line.
				cursor.close();
			}
		}
	}

	/**
	 * Only a playing track is stopped and reset; a paused track keeps bPause true, so play after
	 * returning resumes it.
	 */
	@Override
	protected void onPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
		}
		super.onPause();
	}

	/**
	 * Cancelling the timer before release keeps later ticks from calling isPlaying on a released
	 * player.
	 */
	@Override
	protected void onDestroy() {
		// 播放控制-定时器
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();

		super.onDestroy();
	}

	/**
	 * Returns true only when MediaStore accepted the row and the new Uri was set as the default
	 * for settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		boolean ret = false;
		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			ret = true;
		}
		return ret;
	}

	/**
	 * Any earlier row with the same path is deleted first so the insert does not duplicate it; the
	 * MIME type is always recorded as audio/mp3 whatever the extension, and a settype other than
	 * the three handled leaves the four type flags unset.
	 */
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.MediaColumns.DATA, strFile);

		File file = new File(strFile);
		cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, file.length());
		cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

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

		Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// delete file previously in Ringtone table
		getContentResolver().delete(localUri,
				MediaStore.MediaColumns.DATA + "=?", new String[] { strFile });

		// insert returns null when no row is created, which both callers treat as failure.
		return getContentResolver().insert(localUri, cvs);
	}

	/**
	 * Registers the file as a ringtone, then opens the package's ChooseContactActivity with
	 * request code 2; a failed insert or launch shows the failure tip and returns false.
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
			} catch (Exception e) {
				// the contact chooser could not be started; report failure below
			}
		}
		Toast.makeText(this, getString(R.string.tip_set_fail),
				Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Treats requestCode as a RingtoneManager type and sets the picked Uri as that default;
	 * results other than RESULT_OK, a null Uri or another code change nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			Uri localUri = (Uri) data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if (localUri != null)
				switch (requestCode) {
				case RingtoneManager.TYPE_RINGTONE: // 1
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_RINGTONE, localUri);
					break;
				case RingtoneManager.TYPE_NOTIFICATION: // 2
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_NOTIFICATION, localUri);
					break;
				case RingtoneManager.TYPE_ALARM: // 4
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_ALARM, localUri);
					break;
				}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns true for every event, so the activity always reports the touch as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		switch (event.getAction()) {
		// Releasing a touch anywhere on the screen opens SetActivity for the current file and
		// hides the setup hint. With no current file it shows the no-play tip instead.
		case MotionEvent.ACTION_UP:
			// Puts the play button back on every touch release, whether or not SetActivity opens.
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
				Toast.makeText(getApplicationContext(),
						R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, SetActivity.class);
			intent.putExtra("file", list.get(iCurPos));
			startActivity(intent);
			tvWarning.setVisibility(View.GONE);
			break;
		}

		return true;
	}
}
