/*
 * Plays a list of audio files passed in by intent, one at a time, with play/pause, previous/next
 * and a seek bar. A once-a-second timer on a background thread only posts messages, and the
 * Handler built in onCreate does all the player-driven UI work on the main thread. iCurPos indexes
 * the list and is shared by the buttons, the metadata lookup in setTextViewData and the background
 * lookup in setBackImg. bPause decides whether Play resumes the current track or loads it afresh.
 * A touch release on the screen opens SetActivity for the current file, and helpers add a file to
 * MediaStore as a ringtone and record the chosen default.
 */
package com.lorlaLor;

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

public class PlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "PlayerActivity";
	/**
	 * Message codes handled by hander; the seek code carries the new progress as an Integer in
	 * msg.obj.
	 */
	public static final int SEEK_PROGRESS = 1004;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;

	/**
	 * True only after Pause was pressed, so the next Play resumes instead of calling setDataSource
	 * again; every path that resets the player clears it.
	 */
	private boolean bPause = false;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvFilesize;
	private TextView tvWarning;
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;
	/**
	 * Index into list of the track shown and played; the Prev and Next handlers keep it within
	 * 0..size-1.
	 */
	private int iCurPos;
	private SeekBar seekBar;
	private MediaPlayer mediaPlayer;
	private ArrayList<String> list;
	private TimerTask timerTask;
	private Timer timer;
	private Handler hander;
	private static boolean bWarning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		Intent intent = getIntent();
		// Defaults to the first entry when the extra is missing.
		iCurPos = intent.getIntExtra("cur_pos", 0);
		list = (ArrayList<String>) intent.getSerializableExtra("list");

		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SEEK_PROGRESS:
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);

					// Multiplying before dividing keeps integer precision: a 30000 ms track at
					// progress 40 of max 100 seeks to 30000*40/100 = 12000 ms.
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
						// Skips drawing while the duration is not yet known, which also avoids
						// dividing by zero below.
						if (totalLen > 0) {
							String strObj = Definition.FormatTime(curLen)
									+ "/" + Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							// Maps playback position onto the 0..100 bar, e.g. 15000 of 60000 ms
							// gives 100*15000/60000 = 25. This setProgress is not from the user,
							// so onProgressChanged does not seek again.
							seekBar.setProgress(seekBar.getMax() * curLen
									/ totalLen);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		initView();
		// The task runs on the Timer thread, so it only sends a message and leaves every view
		// update to the Handler on the main thread.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						hander.sendEmptyMessage(UPDATE_PROGRESS);
					}
				}
			}
		};
		timer = new Timer();
		// Starts immediately, then ticks every 1000 ms until onDestroy cancels it.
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
		// Fixed range of 100, which both the seek and progress arithmetic in the Handler divide
		// by.
		seekBar.setMax(100);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		setBackImg(iCurPos);
		setTextViewData(iCurPos);
		showButton();

		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);
		// One player is reused for every track; each switch resets it to the idle state before a
		// new setDataSource.
		mediaPlayer = new MediaPlayer();
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.reset();
						bPause = false;
						hander.sendEmptyMessage(SHOW_PLAY);
						String strText = tvTime.getText().toString();
						// Keeps only the text after the last '/', i.e. the total length that
						// UPDATE_PROGRESS wrote, so the finished track shows just its duration.
						tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
						seekBar.setProgress(0);
					}
				});

		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}

	private void showButton() {
		// With fewer than two entries there is nowhere to move, so both arrows are hidden.
		if (list == null || list.size() == 0 || list.size() == 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			// For a 3-item list: position 0 hides Prev and shows Next, position 1 shows both,
			// position 2 hides Next and shows Prev.
			if (iCurPos == 0) {
				btnPrev.setVisibility(View.GONE);
				if (iCurPos < list.size() - 1)
					btnNext.setVisibility(View.VISIBLE);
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
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnPlay.getId()) {
			hander.sendEmptyMessage(SHOW_PAUSE);
			// A paused player already holds its data source, so it is only restarted.
			if (bPause) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			} else {
				if (list != null && iCurPos >= 0 && iCurPos < list.size()) {
					if (mediaPlayer != null) {
						try {
							// prepare() is synchronous, so start() follows directly; any failure
							// resets the player and shows Play again so the next press starts
							// clean.
							mediaPlayer.setDataSource(list.get(iCurPos));
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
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
				} else
					Toast.makeText(getApplicationContext(), R.string.tip_no_play,
							Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(SHOW_PLAY);
			bPause = true;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} else if (v.getId() == btnPrev.getId()) {
			// Clamped to 0, so pressing Prev on the first item replays it.
			iCurPos--;
			if (iCurPos < 0)
				iCurPos = 0;
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);
			seekBar.setProgress(0);
			try {
				bPause = false;
				// The player must be reset to idle before setDataSource; the stop before it
				// applies only while playing.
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
				// On IOException the player is not reset here; the next Prev or Next resets it
				// before loading again.
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			}
		} else if (v.getId() == btnNext.getId()) {
			iCurPos++;
			// Clamped back to the last index, so Next on the final item replays it.
			if (iCurPos == list.size())
				iCurPos--;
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

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.i(TAG, "porgress=" + progress);
		// Only drags by the user seek, and only while playing; the bar's own updates from the
		// Handler are ignored.
		if (fromUser) {
			if (mediaPlayer.isPlaying()) {
				Message msg = new Message();
				msg.what = SEEK_PROGRESS;
				msg.obj = progress;
				hander.sendMessage(msg);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// Uses the raw resource named after the sound file as background, if any
	private void setBackImg(int pos) {
		if (list != null && pos >= 0 && pos < list.size()) {
			String strFile = list.get(pos);
			int lastSlashPos = strFile.lastIndexOf('/');
			if (lastSlashPos > -1) {
				String ringname = strFile.substring(lastSlashPos + 1);
				int lastFuffixPos = ringname.lastIndexOf('.');
				if (lastFuffixPos > -1) {
					String ringname_noSuffix = ringname.substring(0,
							lastFuffixPos);
					int iBackground = getResources().getIdentifier(
							ringname_noSuffix, "raw", getPackageName());
					if (iBackground != 0) {
						getWindow().setBackgroundDrawableResource(iBackground);
					} else {
						getWindow().setBackgroundDrawableResource(
								R.raw.player);
					}
				}
			}
		}
	}

	private void setTextViewData(int pos) {
		// Out-of-range positions and a null list leave the views untouched.
		if (list == null || pos < 0 || pos >= list.size()) {
			return;
		}
		// Cleared first so the time stays blank when no MediaStore row matches; name and size keep
		// their earlier text in that case.
		tvTime.setText("");
		String strFile = list.get(pos);
		String columns[] = new String[] { 
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DATA 
				};
		Cursor cursor = this.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if (cursor == null)
			return;
		// Scans every external audio row and compares its file path to the list entry, ignoring
		// case; the first match fills the views.
		while (cursor.moveToNext()) {
			String strData = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			if (strData.equalsIgnoreCase(strFile)) {
				int time = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				String title = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				long size = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

				tvName.setText(title);
				tvTime.setText(Definition.FormatTime(time));
				tvFilesize.setText(Definition.FormatFileSize(size));
				break;
			}
		}
		cursor.close();
	}

	@Override
	protected void onPause() {
		// Only a player that is playing is stopped and reset; a paused one keeps its track and
		// bPause, so Play resumes after returning.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(SHOW_PLAY);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer before release means no further ticks are scheduled to query the
		// released player.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Returns true only when the MediaStore insert produced a URI, which then becomes the system
	 * default for settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			return true;
		}
		return false;
	}

	private Uri addRingtone(String strFile, int settype) {
		// Builds a MediaStore row for the file, with title and size taken from the file on disk
		// and exactly one of the ringtone, notification or alarm flags set to match settype; any
		// other type sets none of them.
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
		// Any existing row for the same path is deleted first, so repeated calls replace the entry
		// rather than add duplicates; insert returns null on failure.
		Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		getContentResolver().delete(localUri,
				MediaStore.MediaColumns.DATA + "=?", new String[] { strFile });
		return getContentResolver().insert(localUri, cvs);
	}

	private boolean chooseContactForRingtone(String strFile) {
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if (localUri != null) {
			try {
				// Opens the package's ChooseContactActivity on the new row; any failure to start
				// it falls through to the failure toast.
				Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
				String packname = getPackageName();
				String strClass = packname + ".ChooseContactActivity";
				localIntent.setClassName(packname, strClass);
				startActivityForResult(localIntent,
						RingtoneManager.TYPE_RINGTONE + 1);
				return true;
			} catch (Exception e) {
			}
		}
		Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Request code TYPE_RINGTONE+1, the one chooseContactForRingtone uses, sets the notification
	 * default here; results other than RESULT_OK or with no picked URI change nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Uri localUri = (Uri) data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (localUri != null) {
				switch (requestCode) {
				case RingtoneManager.TYPE_RINGTONE:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_RINGTONE, localUri);
					break;
				case RingtoneManager.TYPE_RINGTONE + 1:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_NOTIFICATION, localUri);
					break;
				case RingtoneManager.TYPE_ALARM:
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_ALARM, localUri);
					break;
				default:
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event so later events of the gesture keep arriving; only the
		// release acts.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Shows the Play button before leaving; onPause then stops any playback.
			hander.sendEmptyMessage(SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
				Toast.makeText(getApplicationContext(), R.string.tip_no_play,
						Toast.LENGTH_SHORT).show();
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
