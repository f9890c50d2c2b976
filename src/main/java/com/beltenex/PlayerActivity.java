/*
 * Plays audio files from a list of paths passed in the launching intent, one track at a time,
 * through a single MediaPlayer with play, pause, previous and next buttons and a seek bar. Button
 * clicks, seek bar drags and a once-a-second Timer post message codes to one Handler, which
 * applies them to the views and the player on the main thread. The index iCurPos and the flag
 * bPause are shared state: iCurPos selects the file to play, the background, the metadata shown
 * and which arrows appear, while bPause decides whether Play resumes or loads a fresh data source.
 * Helper methods register a file in MediaStore and make it the default ringtone, notification or
 * alarm sound, or hand it to a contact chooser. A touch released on the activity opens SetActivity
 * for the current file.
 */
package com.beltenex;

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
	 * Message codes read by the handler's switch in onCreate; each must stay distinct from the
	 * others.
	 */
	public static final int SEEK_PROGRESS = 1004;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;
	private static boolean bWarning = true;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvFilesize;
	private TextView tvTime;
	private TextView tvWarning;
	private SeekBar seekBar;
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;

	private MediaPlayer mediaPlayer;

	/**
	 * File paths from the "list" extra, indexed by iCurPos; may be null, in which case showButton
	 * hides both arrows.
	 */
	private ArrayList<String> list;
	/**
	 * True after Pause is pressed, so the next Play resumes the paused player instead of setting a
	 * new data source; completion, track changes and onPause set it back to false.
	 */
	private boolean bPause = false;

	/**
	 * Current track index; Prev and Next clamp it to the range 0 to size - 1.
	 */
	private int iCurPos;

	private Timer timer;

	private TimerTask timerTask;

	private Handler hander;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);

		Intent intent = getIntent();

		iCurPos = intent.getIntExtra("cur_pos", 0);
		list = (ArrayList<String>) intent.getSerializableExtra("list");

		// Created on the UI thread, so messages posted from the Timer's background thread run
		// their view and player updates on the UI thread.
		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PlayerActivity.SEEK_PROGRESS: {
					// msg.obj carries the autoboxed progress from onProgressChanged.
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress.intValue());
					// map the seek bar position onto the track duration
					int iMillis = mediaPlayer.getDuration()
							* progress.intValue() / seekBar.getMax();
					// For a 200000 ms track and progress 25 of max 100, 200000 * 25 / 100 = 50000
					// ms; multiplying before dividing keeps the precision that integer division of
					// progress by max would lose.
					mediaPlayer.seekTo(iMillis);
					break;
				}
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
						// Skipped when the duration is not positive, which also keeps the division
						// below from dividing by zero; for 30000 of 120000 ms the bar goes to 100
						// * 30000 / 120000 = 25.
						if (totalLen > 0) {
							String strObj = Definition.FormatTime(curLen)
									+ "/" + Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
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

		// Must run after list, iCurPos and the handler are set, because it reads the first two to
		// fill the screen and the completion listener posts to the handler.
		initView();

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread and only posts a message, leaving every view access to
				// the handler; while paused nothing is posted, so the time text and bar stay put.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					hander.sendEmptyMessage(PlayerActivity.UPDATE_PROGRESS);
				}
			}
		};

		timer = new Timer();
		// First run right away, then every 1000 ms.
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
		// A maximum of 100 makes progress a percentage of the track duration in both progress
		// formulas.
		seekBar.setMax(100);

		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		// set the background img
		setBackImg(iCurPos);
		setTextViewData(iCurPos);
		
		showButton();
		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);

		// The player starts idle; no data source is set until Play, Prev or Next.
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to idle and bPause false sends the next Play down the
				// setDataSource path, so the same track can start again.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
				String strText = tvTime.getText().toString();
				// Keeps only the text after the last '/', turning a current/total text into just
				// the total; with no '/' the whole text stays.
				tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
				seekBar.setProgress(0);
			}
		});
		
		// Create an ad.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);

		// Add the adView to it.
		layout.addView(adView);

		// Initiate a generic request to load it with an ad.
		adView.loadAd(new AdRequest());
	}

	/**
	 * Fewer than two tracks hides both arrows; otherwise Prev is hidden at index 0 and Next at the
	 * last index. With three tracks: index 0 shows Next only, 1 shows both, 2 shows Prev only.
	 */
	private void showButton() {
		if (list == null || list.size() == 0 || list.size() == 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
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
				if (iCurPos > 0) {
					btnPrev.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnPlay.getId()) {
			hander.sendEmptyMessage(PlayerActivity.SHOW_PAUSE);
			// After Pause, start resumes at the paused position; otherwise the current path is
			// loaded from scratch.
			if (bPause) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			} else {
				if (list != null && iCurPos >= 0 && iCurPos < list.size()) {
					if (mediaPlayer != null) {

						// prepare is synchronous and blocks until the file can be played; on any
						// of the caught failures the player is reset to idle and the Play button
						// comes back.
						try {
							mediaPlayer.setDataSource(list.get(iCurPos));
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
						} catch (IOException e1) {
							e1.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
			// Set even when nothing is playing, so a later Play calls start without a data source.
			bPause = true;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} else if (v.getId() == btnPrev.getId()) {
			iCurPos--;
			if (iCurPos < 0) {
				iCurPos = 0;
			}
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);
			seekBar.setProgress(0);

			// Both branches leave the player idle, which setDataSource requires; the new track
			// starts at once and the button shows Pause.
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
		} else if (v.getId() == btnNext.getId()) {
			iCurPos++;
			// Stepping past the end undoes the increment, so Next on the last track replays it.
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

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.i(TAG, "porgress=" + progress);
		// Only user drags seek; the handler's own setProgress calls arrive with fromUser false and
		// so do not loop back into a seek.
		if (fromUser) {
			if (mediaPlayer.isPlaying()) {
				Message msg = new Message();
				msg.what = PlayerActivity.SEEK_PROGRESS;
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

	/**
	 * Takes the file name after the last '/', drops the extension and looks up a raw resource of
	 * that name, so "/a/b/bell.mp3" looks for "bell"; a path without '/' or without '.' in the
	 * name leaves the background unchanged.
	 */
	private void setBackImg(int pos) {
		if (list == null || pos < 0 || pos >= list.size()) {
			return;
		}
		String strFile = list.get(pos);
		int lastSlashPos = strFile.lastIndexOf('/');
		if (lastSlashPos > -1) {
			String ringname = strFile.substring(lastSlashPos + 1);
			int lastFuffixPos = ringname.lastIndexOf('.');
			if (lastFuffixPos > -1) {
				String ringname_noSuffix = ringname.substring(0, lastFuffixPos);
				// a raw resource named after the file, else the default player image
				int iBackground = getResources().getIdentifier(ringname_noSuffix,
						"raw", getPackageName());
				if (iBackground != 0) {
					getWindow().setBackgroundDrawableResource(iBackground);
				} else {
					getWindow().setBackgroundDrawableResource(R.raw.player);
				}
			}
		}
	}

	/**
	 * Clears the time text, then scans all external audio rows sorted by title key for one whose
	 * DATA path equals the file, ignoring case; the first match fills title, duration and size.
	 * Without a match the name and size views keep their earlier text.
	 */
	private void setTextViewData(int pos) {
		if (list == null || pos < 0 || pos >= list.size()) {
			return;
		} else {
			tvTime.setText("");
		}

		String strFile = list.get(pos);
		String[] columns = new String[] { MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.DURATION,
				MediaStore.Audio.AudioColumns.SIZE,
				MediaStore.Audio.AudioColumns.DATA };
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Audio.AudioColumns.TITLE_KEY);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// path
			String strData = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
			if (strData.equalsIgnoreCase(strFile)) {
				// duration
				int time = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
				// title
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
				// datasize
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));

				tvName.setText(title);
				tvTime.setText(Definition.FormatTime(time));
				tvFilesize.setText(Definition.FormatFileSize(size));
				break;
			}
		}
		// Reached both after the break on a match and after a full scan without one.
		cursor.close();
	}

	@Override
	protected void onPause() {
		// Playback is stopped and reset rather than paused, so returning to the activity and
		// pressing Play starts the track from the beginning.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer is stopped before the player is released, and the player cannot be used after
		// release.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Returns true only when addRingtone produced a row URI and that URI was set as the default
	 * for settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		boolean bRet = false;

		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Builds a MediaStore row for the file with exactly one of the ringtone, notification or alarm
	 * flags set; any other settype leaves all flags unset. Any earlier row with the same DATA path
	 * is deleted first so the insert does not add a duplicate, and the new row's URI, or null, is
	 * returned.
	 */
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		cvs.put(MediaStore.Audio.AudioColumns.DATA, strFile);
		File file = new File(strFile);
		cvs.put(MediaStore.Audio.AudioColumns.TITLE, file.getName());
		cvs.put(MediaStore.Audio.AudioColumns.SIZE, file.length());
		cvs.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mp3");
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			cvs.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
			cvs.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_ALARM) {
			cvs.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			cvs.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		}

		// Picks the internal or external audio table from the path.
		Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		getContentResolver().delete(localUri,
				MediaStore.Audio.AudioColumns.DATA + "=?",
				new String[] { strFile });
		return getContentResolver().insert(localUri, cvs);
	}

	/**
	 * Registers the file as a ringtone, then starts ChooseContactActivity in this package with
	 * ACTION_EDIT on the new row's URI; a null URI or any exception from starting the activity
	 * counts as failure and shows the fail tip.
	 */
	private boolean chooseContactForRingtone(String strFile) {
		boolean bRet = false;
		Uri localUri = addRingtone(strFile,
				RingtoneManager.TYPE_RINGTONE);
		if (localUri != null) {
			Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
			String packname = getPackageName();
			String strClass = packname + ".ChooseContactActivity";
			try {
				localIntent.setClassName(packname, strClass);
				startActivityForResult(localIntent, 2);
				bRet = true;
			} catch (Exception e) {
				bRet = false;
			}
		}
		if (!bRet) {
			Toast.makeText(PlayerActivity.this,
					getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// On any other result the super call is skipped too.
		if (resultCode == RESULT_OK) {
			// The request code is matched against the RingtoneManager type constants, so a caller
			// expecting a default to be set must pass the wanted type as its request code.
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
				default:
					break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP that reaches the activity opens SetActivity for the current file and
		// hides the setup hint. With no current file it shows the no-play tip instead.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Shown on every release, whether or not a file is available.
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
				Toast.makeText(getApplicationContext(),
						R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(PlayerActivity.this, SetActivity.class);
			intent.putExtra("file", list.get(iCurPos));
			startActivity(intent);
			tvWarning.setVisibility(View.GONE);
			break;
		}
		// Returning true for every event, including ACTION_DOWN, keeps the gesture with this
		// activity so the later ACTION_UP arrives here.
		return true;
	}
}
