/*
 * Plays, one at a time, the audio file paths passed in by the launching intent, with play, pause,
 * previous and next buttons, a seek bar and a time label. A Handler created on the UI thread
 * applies every message-driven view change: a Timer posts a progress tick each second while
 * playing, user seek-bar drags post seek requests, and the buttons post messages that swap the
 * play and pause buttons. The index iCurPos is shared by the buttons, the background and
 * MediaStore lookups, and the touch handler that opens SetActivity for the current file. bPause
 * decides whether Play resumes or loads the file again. Helpers also register a file in MediaStore
 * as a ringtone, notification or alarm and set it as the default, and onActivityResult applies a
 * returned ringtone pick.
 */
package com.norraVan;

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

/** the activity for MediaPlayer **/
public class PlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	private static final String TAG = "PlayerActivity";
	
	/**
	 * Message codes switched on in the Handler; SEEK_PROGRESS carries the seek-bar progress as an
	 * Integer in obj, and the other three are sent empty.
	 */
	public static final int SEEK_PROGRESS = 1004;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;

	private static boolean bWarning = true;
	private MediaPlayer mediaPlayer;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvFilesize;
	private TextView tvWarning;
	private SeekBar seekBar;
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;
	/**
	 * File paths from the "list" extra; null if the extra is absent, which showButton, setBackImg,
	 * setTextViewData, the Play path and the touch handler check for.
	 */
	private ArrayList<String> list;
	/**
	 * Index of the current file in list; Prev clamps it at 0 and Next clamps it at list.size() -
	 * 1.
	 */
	private int iCurPos;
	private Handler hander;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set only by Pause, so the next Play press calls start() on the already prepared player;
	 * completion, track changes and the stop in onPause clear it, so Play then loads the file
	 * again.
	 */
	private boolean bPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);

		Intent intent = getIntent();
		// With no "cur_pos" extra, playback starts at the first file.
		iCurPos = intent.getIntExtra("cur_pos", 0);
		list = (ArrayList<String>) intent.getSerializableExtra("list");

		// Because this Handler is built on the UI thread, its messages run there, which lets the
		// Timer thread's progress ticks update views safely.
		hander = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case SEEK_PROGRESS:
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);
					// Turns a percentage into milliseconds, multiplying first so integer division
					// keeps precision: duration 200000 and progress 25 give 200000 * 25 / 100 =
					// 50000.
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
					if (mediaPlayer != null)
					{
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// Duration is not positive before a source is prepared, and this check
						// keeps the division below from dividing by zero; e.g. position 30000 of
						// 120000 gives progress 100 * 30000 / 120000 = 25.
						if (totalLen > 0)
						{
							String strObj = Definition.FormatTime(curLen)
								+ "/"
								+ Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							seekBar.setProgress(seekBar.getMax() * curLen
								/ totalLen);
						}
					}
					break;
				}
				
				super.handleMessage(msg);
			}

		};
		initView();
		
		// Runs on the Timer's own thread, so it only checks state and posts UPDATE_PROGRESS,
		// leaving view changes to the Handler.
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					hander.sendEmptyMessage(UPDATE_PROGRESS);
				}
			}
		};
		timer = new Timer();
		// First tick at once, then one every 1000 ms until onDestroy cancels it.
		timer.schedule(timerTask, 0, 1000);
	}

	private void initView()
	{
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.app_name));
		tvName = (TextView) findViewById(R.id.tv_name);
		tvFilesize = (TextView) findViewById(R.id.tv_size);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvWarning = (TextView) findViewById(R.id.tv_warning);		
		tvWarning.setText(getString(R.string.txt_howto_setup));
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// A maximum of 100 makes progress a percentage, which both conversions in the Handler rely
		// on.
		seekBar.setMax(100);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		
		// Shows the starting file's background and metadata before anything is played.
		setBackImg(iCurPos);
		setTextViewData(iCurPos);

		showButton();

		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);

		// One MediaPlayer serves every track; each track change resets it to idle before
		// setDataSource.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Resetting to idle, with bPause cleared, makes the next Play press set the data
				// source again.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY);
				String strText=tvTime.getText().toString();
				// Keeps the text after the last '/', so "a/b" becomes "b", the total length; with
				// no '/', lastIndexOf gives -1 and the whole text is kept.
				tvTime.setText(strText.substring(strText.lastIndexOf('/')+1));
				seekBar.setProgress(0);
			}
		});

		// A banner ad is added to ad_layout and loaded.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private void showButton()
	{
		// With zero or one file there is nowhere to move, so both buttons are hidden.
		if (list == null || list.size() == 0 || list.size() == 1)
		{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		else
		{
			// For three files: position 0 hides Prev and shows Next, 1 shows both, 2 hides Next
			// and shows Prev.
			if (iCurPos == 0)
			{
				btnPrev.setVisibility(View.GONE);
				if (iCurPos < list.size() - 1)
				{
					btnNext.setVisibility(View.VISIBLE);
				}
			}
			if (iCurPos > 0 && iCurPos < list.size() - 1)
			{
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			if (iCurPos == list.size() - 1)
			{
				btnNext.setVisibility(View.GONE);
				if (iCurPos > 0)
				{
					btnPrev.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == btnPlay.getId())
		{
			// The pause button is shown before loading; each failure branch below sends SHOW_PLAY
			// to swap it back.
			hander.sendEmptyMessage(SHOW_PAUSE);
			if (bPause)
			{
				if (mediaPlayer != null)
				{
					mediaPlayer.start();
				}
			}
			else
			{
				if (list != null && iCurPos >= 0 && iCurPos < list.size())
				{
					if (mediaPlayer != null)
					{
						try
						{
							// prepare() is synchronous, so start() can follow at once; any
							// exception resets the player so a later Play can set a source again.
							mediaPlayer.setDataSource(list.get(iCurPos));
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							mediaPlayer.reset();
							hander.sendEmptyMessage(SHOW_PLAY);
						}
					}
				}
				else
				{
					// The no-play tip shows when list is null or the index is out of range.
					Toast.makeText(getApplicationContext(),
							R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (v.getId() == btnPause.getId())
		{
			hander.sendEmptyMessage(SHOW_PLAY);
			// Marks the player as paused so the next Play resumes rather than reloading.
			bPause = true;
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
				}
			}
		}
		else if (v.getId() == btnPrev.getId())
		{
			// Decrements and clamps at 0; at 0, showButton hides Prev anyway.
			iCurPos--;
			if (iCurPos < 0)
			{
				iCurPos = 0;
			}

			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);
			seekBar.setProgress(0);
			
			try
			{
				bPause = false;
				// Stops only a playing player, but resets in both cases, because setDataSource
				// needs the idle state.
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				else
				{
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();

				hander.sendEmptyMessage(SHOW_PAUSE);
			}
			catch (IllegalStateException e)
			{
				// An IllegalStateException resets the player; an IOException only swaps the button
				// back.
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				
				e.printStackTrace();
			}
			catch (IOException e)
			{
				hander.sendEmptyMessage(SHOW_PLAY);
				
				e.printStackTrace();
			}
		}
		else if (v.getId() == btnNext.getId())
		{
			iCurPos++;

			// Clamps at the last index: with three files, 2 becomes 3 and goes back to 2.
			if (iCurPos == list.size())
			{
				iCurPos--;
			}

			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);
			seekBar.setProgress(0);
			
			try
			{
				bPause = false;
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				else
				{
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				hander.sendEmptyMessage(SHOW_PAUSE);
			}
			catch (IllegalStateException e)
			{
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				
				e.printStackTrace();
			}
			catch (IOException e)
			{
				hander.sendEmptyMessage(SHOW_PLAY);
				
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		Log.i(TAG, "porgress=" + progress);
		// Only drags by the user seek, and only while playing; the Handler's own setProgress calls
		// arrive with fromUser false, so progress ticks never cause seeks.
		if (fromUser)
		{
			if(mediaPlayer.isPlaying())
			{
				Message msg = new Message();
				msg.what = SEEK_PROGRESS;
				msg.obj = progress;
				hander.sendMessage(msg);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/** uses the raw resource named like the file as background, else the default player image */
	private void setBackImg(int pos)
	{
		// An out-of-range position leaves the background unchanged.
		if (list == null || pos < 0 || pos >= list.size())
		{
			return;
		}

		String strFile = list.get(pos);
		// "/sdcard/rings/rain_drops.mp3" yields "rain_drops", looked up as a raw resource;
		// getIdentifier returns 0 when none matches, so the default player image is used. Paths
		// without a '/' or a '.' keep the current background.
		int lastslashpos = strFile.lastIndexOf('/');
		if (lastslashpos > -1)
		{
			String ringname = strFile.substring(lastslashpos + 1);
			int lastfuffixpos = ringname.lastIndexOf('.');
			if (lastfuffixpos > -1)
			{
				String ringname_nosuffix = ringname.substring(0, lastfuffixpos);
				int iBackground = getResources().getIdentifier(
					ringname_nosuffix, "raw", getPackageName());

				if (iBackground != 0)
				{
					getWindow().setBackgroundDrawableResource(iBackground);
				}
				else
				{
					getWindow().setBackgroundDrawableResource(R.raw.player);
				}
			}
		}
	}

	private void setTextViewData(int pos)
	{
		if (list == null || pos < 0 || pos >= list.size())
		{
			return;
		}

		// Cleared first, so the label stays empty if no MediaStore row matches.
		tvTime.setText("");

		String strFile = list.get(pos);
		String[] columns =
			{ MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA };
		// Reads every external audio row and compares DATA with the path, ignoring case; the first
		// match fills name, duration and size, then the loop stops.
		Cursor cursor = getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null,
			MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String strData = cursor
					.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));				
				
				if (strData.equalsIgnoreCase(strFile))
				{					
					int time = cursor
						.getInt(cursor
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
	}

	@Override
	protected void onPause()
	{
		// Only a playing player is stopped and reset; a paused one is left as is with bPause still
		// true, so Play resumes it.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(SHOW_PLAY);
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{		
		// The timer is cancelled before the player is released.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		
		super.onDestroy();
	}
	
	/**
	 * Returns true only when addRingtone yields a row Uri, which then becomes the default for
	 * settype.
	 */
	private boolean addAndSetRingtone(String strFile, int settype)
	{
		boolean bRet = false;
		Uri uri = addRingtone(strFile, settype);
		if (uri != null)
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, uri);
			bRet = true;
		}
		return bRet;
		
	}
	
	private Uri addRingtone(String strFile, int settype)
	{
		// Title is the file name and size the file length; role flags are set only for the
		// ringtone, notification and alarm types, and any other settype leaves them unset.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, strFile);
		File file = new File(strFile);
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		if(settype == RingtoneManager.TYPE_RINGTONE)
		{
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if(settype == RingtoneManager.TYPE_NOTIFICATION)
		{
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		else if(settype == RingtoneManager.TYPE_ALARM)
		{
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFile);
		// Deleting rows with the same DATA before inserting keeps repeated calls from adding
		// duplicate entries for one file.
		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
			new String[] { strFile });
		return getContentResolver().insert(uri, values);
	}
	
	/**
	 * Registers the file as a ringtone, then opens ChooseContactActivity by class name with
	 * ACTION_EDIT on the new row and request code 2; a null Uri or any exception shows the failure
	 * tip and returns false.
	 */
	private boolean chooseContactForRingtone(String strFile)
	{
		boolean success = false;

		Uri uri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);

		if (uri != null)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);				
		        String packname = getPackageName();
		        String strClass = packname+".ChooseContactActivity";
				
				intent.setClassName(packname, strClass);
				startActivityForResult(intent, 2);
				success = true;
			}
			catch (Exception e)
			{
			}
		}

		if (!success)
		{
			Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK return is handled; the request code is matched against the
		// RingtoneManager type constants, and the picked Uri becomes the default for that type.
		if (resultCode == Activity.RESULT_OK)
		{
			Uri uri = data
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null)
			{
				switch (requestCode)
				{
				case RingtoneManager.TYPE_RINGTONE:
					RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_RINGTONE, uri);
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_NOTIFICATION, uri);
					break;
				case RingtoneManager.TYPE_ALARM:
					RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM, uri);
					break;
				default:
					break;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_UP:
			// The play button is shown because SetActivity covers this one, and onPause then stops
			// playback.
			hander.sendEmptyMessage(SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size())
			{
				Toast.makeText(getApplicationContext(),
						R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, SetActivity.class);
			// Any touch release that reaches the activity opens SetActivity for the current file
			// and then hides the how-to text. With no current file the no-play tip shows above.
			intent.putExtra("file", list.get(iCurPos));
			startActivity(intent);

			tvWarning.setVisibility(View.GONE);
			
			break;
		}
		// Returns true for every event, so all touches are consumed here.
		return true;
	}
}
