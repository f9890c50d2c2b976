/*
 * Plays a list of audio file paths passed in the launching Intent, one file at a time, with play,
 * pause, previous and next buttons, a seek bar and a position/duration label. onCreate builds a
 * main-thread Handler that handles every button swap, seek and label update. A Timer then posts
 * UPDATE_PROGRESS to that Handler once a second while the MediaPlayer plays. Changing track runs
 * showButton, setBackImg and setTextViewData against iCurPos, which pick the arrows, a matching
 * raw background and MediaStore details. A touch released on the screen opens SetActivity for the
 * current file, and the remaining helpers insert a file into MediaStore and make it a default
 * ringtone, notification or alarm sound.
 */
package com.synenix;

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

public class PlayerActivity extends Activity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "PlayerActivity";
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvFilesize;
	private TextView tvTitle;
	private TextView tvWarning;
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;

	private Handler hander;

	/**
	 * Absolute file paths to play; null when the Intent carries no "list" extra, which the index
	 * guards check before any lookup.
	 */
	private ArrayList<String> list;
	/**
	 * Index into list of the current file; prev and next keep it within 0..size-1.
	 */
	private int iCurPos;
	private TimerTask timerTask;
	private Timer timer;
	/**
	 * True after the pause button, so play resumes the prepared player instead of loading the file
	 * again; cleared whenever a track is stopped, reset or changed.
	 */
	private boolean bPause = false;
	/**
	 * Message codes for hander; only SEEK_PROGRESS carries data, the new progress boxed as an
	 * Integer in msg.obj.
	 */
	public static final int SEEK_PROGRESS = 1004;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;
	private static boolean bWarning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		Intent intent = getIntent();
		iCurPos = intent.getIntExtra("cur_pos", 0);
		list = (ArrayList<String>) intent.getSerializableExtra("list");
		// Created on the main thread, so handleMessage runs there and may touch views even when
		// the message comes from the Timer thread.
		hander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_PAUSE:
					btnPlay.setVisibility(View.GONE);
					btnPause.setVisibility(View.VISIBLE);
					break;

				case SHOW_PLAY:
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
					break;
				case SEEK_PROGRESS:
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);
					// 滚动后的毫秒
					int iMillis = (mediaPlayer.getDuration() * progress / seekBar.getMax());
					// The duration is multiplied before dividing so progress/max is not truncated
					// to 0; with a 30000 ms file and progress 40 of 100 it seeks to 30000*40/100 =
					// 12000 ms.
					mediaPlayer.seekTo(iMillis);
					break;
				case UPDATE_PROGRESS:
					if (mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// The duration is not positive until a file is prepared, so the label and
						// bar are left alone rather than dividing by zero.
						if (totalLen > 0) {
							String strTime = Definition.FormatTime(curLen) + "/"
									+ Definition.FormatTime(totalLen);
							tvTime.setText(strTime);
							// For 12000 ms of 30000 this gives 100*12000/30000 = 40; this
							// setProgress reports fromUser false, so onProgressChanged does not
							// seek again.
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

		// Runs on the Timer's own thread, so it only posts UPDATE_PROGRESS and leaves view changes
		// to hander.
		timerTask = new TimerTask() {

			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					hander.sendEmptyMessage(UPDATE_PROGRESS);
				}
			}
		};

		timer = new Timer();
		// The first run is immediate, then one every 1000 ms until onDestroy cancels it.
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
		// Both progress conversions in hander divide by this maximum of 100.
		seekBar.setMax(100);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		// Fills the screen for the starting index before the player exists; nothing plays until
		// the play button is pressed.
		setBackImg(iCurPos);
		setTextViewData(iCurPos);
		showButton();

		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to idle, so the next play press can call setDataSource
				// again.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY);
				String strText = tvTime.getText().toString();
				// Keeps only the text after the last slash, the total length; "x/y" becomes "y",
				// and text without a slash stays whole because lastIndexOf gives -1.
				tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
				seekBar.setProgress(0);
			}
		});
		// Generate an ad
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID"); 

		// Put the ad in the layout
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.ad_layout); 
		layout.addView(adView);

		// Initiate a generic request
		adView.loadAd(new AdRequest()); 
		
	}

	/**
	 * With 3 files, index 0 hides prev and shows next, index 1 shows both, and index 2 shows prev
	 * and hides next; a null list or one with 0 or 1 items hides both.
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
			if (iCurPos > 0) {
				btnPrev.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnPlay.getId()) {
			// The buttons switch to pause first; each failure path below switches them back.
			hander.sendEmptyMessage(SHOW_PAUSE);
			// A paused player keeps its data source and position, so start resumes it.
			if (bPause) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			} else {

				if ((list == null) || (iCurPos < 0 || iCurPos >= list.size())) {
					Toast.makeText(getApplicationContext(),
							R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				} else {
					if (mediaPlayer != null) {
						try {
							// prepare blocks the main thread until the file is ready; any failure
							// resets the player so a later press can set a source again.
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
				}
			}
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(SHOW_PLAY);
			bPause = true;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} else if (v.getId() == btnPrev.getId()) {
			// Clamped at 0, so prev on the first file restarts that file.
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
				// setDataSource is only accepted by an idle player, so the player is reset whether
				// it was playing, paused or finished.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}else {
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
			// Past the end it steps back, so next on the last of 3 files (index 2 -> 3 -> 2)
			// replays it.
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
				}else {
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

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i(TAG, "porgress=" + progress);
		// fromUser filters out the setProgress calls from UPDATE_PROGRESS and track changes;
		// dragging while paused or stopped moves the bar without seeking.
		if (fromUser && mediaPlayer.isPlaying()) {
			Message msg = new Message();
			msg.what = SEEK_PROGRESS;
			msg.obj = progress;
			hander.sendMessage(msg);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void setBackImg(int pos) {
		// With list null or pos outside the list, the window background stays as it is.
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
				// For "/a/b/tone.mp3" the name is "tone", and getIdentifier looks for a raw
				// resource "tone" in this package. It returns 0 when none exists, which falls back
				// to R.raw.player. A path with no slash, or a name with no dot, leaves the
				// background unchanged.
				int iBackground = this.getResources().getIdentifier(
						ringname_noSuffix, "raw", this.getPackageName());
				if (iBackground != 0) {
					this.getWindow().setBackgroundDrawableResource(iBackground);
				} else {
					this.getWindow().setBackgroundDrawableResource(R.raw.player);
				}
			}
		}
	}

	private void setTextViewData(int pos) {
		if (list == null || pos < 0 || pos >= list.size()) {
			return;
		}
		// Cleared first, so a file with no MediaStore row shows no time instead of the previous
		// track's time.
		tvTime.setText("");
		String strFile = list.get(pos);

		String[] columns = new String[] { MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DATA };

		// Reads the whole external audio table sorted by TITLE_KEY and compares each DATA path
		// with strFile ignoring case; the first match fills name, duration and size and ends the
		// scan.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String strData = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				if (strData.equalsIgnoreCase(strFile)) {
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
			}
			cursor.close();
		}
	}

	@Override
	protected void onPause() {
		// Only a playing player is stopped and reset; a paused one keeps its position and bPause
		// stays true.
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
		// Stops the once-a-second ticks before release frees the player.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();

	}

	/**
	 * Returns false, leaving the default unchanged, when addRingtone's insert gives no Uri.
	 */
	private boolean addAndSetRingtone(String strFile, int settype) {
		Uri localUri = addRingtone(strFile, settype);
		if (null != localUri) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype,
					localUri);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 添加铃声到数据库中
	 */
	private Uri addRingtone(String strFile, int settype) {
		ContentValues cvs = new ContentValues();
		// DATA is the path, TITLE the file name with its extension, SIZE the length in bytes, and
		// the MIME type is always audio/mp3.
		cvs.put(MediaStore.MediaColumns.DATA, strFile);
		File file = new File(strFile);
		cvs.put(MediaStore.MediaColumns.TITLE, file.getName());
		cvs.put(MediaStore.MediaColumns.SIZE, file.length());
		cvs.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// The four flags are only set for TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any
		// other settype inserts the row without them.
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if(settype == RingtoneManager.TYPE_NOTIFICATION){
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, false);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if(settype == RingtoneManager.TYPE_ALARM) {
			cvs.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			cvs.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			cvs.put(MediaStore.Audio.Media.IS_ALARM, true);
			cvs.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// Deletes any row already holding this path, so adding the same file twice leaves one row;
		// getContentUriForPath picks the internal or external audio table from the path.
		this.getContentResolver().delete(localUri,
				MediaStore.MediaColumns.DATA + "=?", new String[] { strFile });

		return this.getContentResolver().insert(localUri, cvs);
	}

	
	private boolean chooseContactForRingtone(String strFile) {
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if (localUri != null) {
			try {
				// Starts ChooseContactActivity in this package by class name, with ACTION_EDIT on
				// the new row's Uri and request code 2.
				Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
				String packname = this.getPackageName();
				String strClass = packname + ".ChooseContactActivity";
				localIntent.setClassName(packname, strClass);
				startActivityForResult(localIntent, 2);
				return true;
			} catch (Exception localException) {
				// 操作失败
			}
		}
		// This is reached when the insert gives null or the launch throws.
		Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return false;
	}
	
	// 返回结果时调用
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			Uri localUri = (Uri) data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (null != localUri) {
				// requestCode is matched against the RingtoneManager type constants, so the picked
				// Uri becomes the default for that type; other codes change nothing.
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
			// super is only called for RESULT_OK results.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
		// Any touch released on the activity that no child view consumed opens SetActivity for the
		// current file and hides the setup hint. With no current file it shows the no-play tip instead.
		case MotionEvent.ACTION_UP:
			hander.sendEmptyMessage(SHOW_PLAY);
			if ((list == null) || (iCurPos < 0 || iCurPos >= list.size())) {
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
		// Always reports the touch as handled, whatever its action.
		return true;
	}
}
