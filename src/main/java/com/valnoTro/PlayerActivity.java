/*
 * Plays audio files from a list of paths passed in the launching Intent, starting at the passed
 * index, and shows each file's title, length, size and a matching background. All button and
 * progress changes go through one main-thread Handler: a Timer thread posts UPDATE_PROGRESS every
 * second while playing, and user drags on the seek bar post SEEK_PROGRESS. Prev and Next move
 * iCurPos, refresh the views and button visibility, then reset, reload and start the shared
 * MediaPlayer. Lifting a touch opens SetActivity for the current file, and helper methods write a
 * file into the media store and make it a default ringtone, notification or alarm sound.
 */
package com.valnoTro;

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
 * @Title: PlayerActivity.java
 * @Package com.valnoTro
 * @Description: 铃声播放页面
 * 
 */
public class PlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "PlayerActivity";
	/**
	 * Handler所使用的用于更新播放按钮的初始位置的变量
	 */
	public static final int SHOW_PLAY = 0x4b1;
	/**
	 * Handler所使用的用于更新暂停按钮的初始位置的变量
	 */
	public static final int SHOW_PAUSE = 0x4b2;
	/**
	 * Handler所使用的用更新进度条的初始位置的变量
	 */
	public static final int UPDATE_PROGRESS = 0x4b3;
	/**
	 * Handler所使用的进度条定位并设置播放时间
	 */
	public static final int SEEK_PROGRESS = 0x3ec;
	/**
	 * Handler对象，用于UnitView之间保持数据的联动性
	 */
	private Handler hander;
	// 可播放文件的路径列表
	private ArrayList<String> list;
	private Button btnPlay, btnPause;
	private Button btnPrev, btnNext;
	private Timer timer;
	private TimerTask timerTask;
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	/**
	 * True only after a Pause click, so the next Play click resumes with start() instead of
	 * reloading the file; completion, Prev, Next and onPause set it back to false.
	 */
	private boolean bPause = false;
	private TextView tvTitle, tvName, tvFilesize, tvTime, tvWarning;
	private static boolean bWarning = true;
	/**
	 * 列表中当前播放项的位置
	 */
	private int iCurPos;

	@Override
	// 该回调方法在第一次创建activity的时候调用
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);

		// 获取启动本界面的Intent
		Intent intent = getIntent();
		// 获取传递过来的当前位置
		iCurPos = intent.getIntExtra("cur_pos", 0);

		// Null when the extra is absent; showButton, setBackImg, setTextViewData, the Play click
		// and the touch handler treat null like an empty list.
		list = (ArrayList<String>) intent.getSerializableExtra("list");// 获取传递过来的文件列表

		// 这个handler对象提供三种消息，更新播放暂定按钮，更新进度条，以及响应进度条拖动事件的消息
		hander = new Handler() {

			public void handleMessage(Message msg) { // 处理接收到的消息
				switch (msg.what) {

				case SHOW_PLAY: // 更新播放按钮
					btnPlay.setVisibility(Button.VISIBLE);
					btnPause.setVisibility(Button.GONE);
					break;
				case SHOW_PAUSE: // 更新暂停按钮
					btnPlay.setVisibility(Button.GONE);
					btnPause.setVisibility(Button.VISIBLE);
					break;
				case UPDATE_PROGRESS: // 更新进度条
					if (mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						if (totalLen > 0) {
							String strObj = Definition.FormatTime(curLen) + "/" + Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							// Progress is a share of getMax(): at 30000 of 120000 ms with max 100,
							// (30000*100)/120000 = 25. Multiplying before dividing keeps integer
							// precision, and the totalLen > 0 check skips the update while no
							// length is known.
							seekBar.setProgress((curLen * seekBar.getMax()) / totalLen);
						}
					}
					break;
				case SEEK_PROGRESS: // 滑动进度条来定位播放时间
					Integer progress = (Integer) msg.obj;
					seekBar.setProgress(progress);
					// Turns the bar position back into milliseconds: with a 120000 ms track and
					// progress 40, (120000*40)/100 = 48000.
					int iMillis = (mediaPlayer.getDuration() * progress) / seekBar.getMax();// 由拖动条的位置计算定位时间
					mediaPlayer.seekTo(iMillis);
					break;
				}
			}
		};
		// Runs before the timer is scheduled, so the first tick already finds the views and the
		// MediaPlayer in place.
		initView(); // 填充视图的内容

		// timerTask的具体内容
		timerTask = new TimerTask() {
			public void run() {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						hander.sendEmptyMessage(UPDATE_PROGRESS); // 发送更新进度条的通知
					}
				}
			}
		};
		// 执行timerTask，延迟为0毫秒，每隔1000毫秒执行一次
		timer = new Timer();
		// The first run is immediate, then one every 1000 ms on the Timer's own thread until
		// onDestroy cancels it.
		timer.schedule(timerTask, 0, 1000);

	}

	private void initView() {
		// 初始化标题
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.app_name));

		tvName = (TextView) findViewById(R.id.tv_name);

		// 初始化文件大小、时间长度、提示窗等
		tvFilesize = (TextView) findViewById(R.id.tv_size);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvWarning = (TextView) findViewById(R.id.tv_warning);
		tvWarning.setText(getString(R.string.txt_howto_setup));

		// 初始化进度条
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// With a maximum of 100 the progress is a percentage; both formulas in the handler divide
		// or multiply by getMax(), so they follow any change here.
		seekBar.setMax(100);

		// 初始化播放、暂停按钮
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);

		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);

		// 初始化下一曲、上一曲按钮
		btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(this);

		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		// 设置界面背景以及填充视图
		setBackImg(iCurPos);
		setTextViewData(iCurPos);
		showButton();

		// 设置进度条是否在动画进行和进度条的监听事件
		seekBar.setIndeterminate(false);
		seekBar.setOnSeekBarChangeListener(this);

		// 初始化MediaPlayer对象并设置监听事件
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			// 当你播放的文件播放完成后调用
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to the idle state, so the next Play click can call
				// setDataSource; clearing bPause makes that click reload the file instead of
				// resuming.
				mediaPlayer.reset(); // 重置MediaPlayer对象
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY); // 发送视图更新消息，修改播放按钮视图

				// 获取试图区域的文字，并更新播放显示的文字，最后进度条也更新
				String strText = tvTime.getText().toString();
				// During playback tvTime holds "current/total"; keeping the text after the last
				// '/' leaves only the total, so "a/b" becomes "b", and text with no '/' is kept
				// whole.
				tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
				seekBar.setProgress(0);
			}
		});

		// Create the adView为Google Admod设置广告
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Lookup the RelativeLayout with the id ad_layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}

	// 根据播放列表当前唱到哪一首歌曲确定是哪些按钮能显示还是隐藏
	// 播放列表个数为1或者0，则上一曲，下一曲都不显示
	// 如果当前播放时第一首歌曲，则上一首按钮不显示
	// 如果当前播放是最后一首歌曲，则下一首按钮不显示
	// 当按钮显示时，下一首，上一首还能点击，如果按钮隐藏则不能被点击
	private void showButton() {
		// The starting visibility comes from the layout. With two or more items: at index 0 Prev
		// is hidden and Next shown, at the last index the reverse, and in between both are shown;
		// an index outside 0..size-1 changes nothing.
		if (list == null) {
			btnPrev.setVisibility(Button.GONE);
			btnNext.setVisibility(Button.GONE);
		} else if (list.size() == 0 || list.size() == 1) {
			btnPrev.setVisibility(Button.GONE);
			btnNext.setVisibility(Button.GONE);
		} else {
			if (iCurPos == 0) {
				btnPrev.setVisibility(Button.GONE);
				if (iCurPos < list.size() - 1) {
					btnNext.setVisibility(Button.VISIBLE);
				}
			}
			if (iCurPos > 0 && iCurPos < list.size() - 1) {
				btnPrev.setVisibility(Button.VISIBLE);
				btnNext.setVisibility(Button.VISIBLE);
			}
			if (iCurPos == list.size() - 1) {
				btnNext.setVisibility(Button.GONE);
				if (iCurPos > 0) {
					btnPrev.setVisibility(Button.VISIBLE);
				}
			}
		}
	}

	@Override
	// 微件的点击时间相应函数
	public void onClick(View v) {
		// Matches the clicked view by id against the four buttons.
		if (v.getId() == btnPlay.getId()) { // 播放按钮被单击
			// The Pause button is shown before playback is known to start; each failure path below
			// sends SHOW_PLAY to switch it back.
			hander.sendEmptyMessage(SHOW_PAUSE); // 发送消息到各个视图，修改视图的值
			// pause() keeps the player prepared, so start() continues from the position where it
			// stopped.
			if (bPause) { // 如果为暂停则播放接着上次时间往下做
				if (mediaPlayer != null)
					mediaPlayer.start();
			}
			else if (list == null || iCurPos < 0 || iCurPos >= list.size()) { // 如果列表无数据，或当前没有选中则不作处理
				Toast.makeText(getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
			} else { // 正常播放歌曲
				if (mediaPlayer != null) {
					try {
						// setDataSource is valid only in the idle state (after construction or
						// reset); in any other state it throws IllegalStateException, which the
						// catch below handles like a load failure by resetting and showing Play.
						mediaPlayer.setDataSource(list.get(iCurPos)); // 加载指定的文件
						mediaPlayer.prepare(); // 在调用stop后和第一次使用时，都要调用prepare()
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
		} else if (v.getId() == btnPause.getId()) {
			hander.sendEmptyMessage(SHOW_PLAY); // 如果为暂停
			bPause = true; // 记录是暂停的标识
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) { // 正常播放则暂停，否则继续从这播放
					mediaPlayer.pause();
				}
			}
		} // 当点击按钮时，返回到上一个
		else if (v.getId() == btnPrev.getId()) {
			// 当点击按钮时，界面更新
			iCurPos--;
			// At the first item Prev keeps index 0 and restarts that file from the beginning.
			if (iCurPos < 0) {
				iCurPos = 0;
			}
			showButton();
			setBackImg(iCurPos);
			setTextViewData(iCurPos);
			seekBar.setProgress(0);
			try {
				bPause = false;
				// stop is needed only while playing; reset alone brings the player from any state
				// back to idle before the new data source.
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
		} // 当点击按钮时，放到下一曲
		else if (v.getId() == btnNext.getId()) {
			iCurPos++;
			// At the last item the index steps back, e.g. size 3: 2 becomes 3, then 2 again, so
			// the last file restarts.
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

				// Same reload sequence as Prev: set the source, prepare synchronously, start, then
				// show Pause.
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
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// 当进度条改变时相应本函数
		Log.i(TAG, "porgress=" + progress);
		// fromUser excludes the setProgress calls made by the handler, which would otherwise post
		// a seek for every timer tick; a drag while paused moves the bar but not the playback
		// position.
		if (fromUser && mediaPlayer.isPlaying()) {
			Message msg = new Message();
			msg.what = SEEK_PROGRESS;
			msg.obj = progress;
			this.hander.sendMessage(msg);
		}
	}

	@Override
	// 当开始拖动进度条时系统回调的函数
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	// 当拖动条停止拖动时系统回调的函数
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// 将播放视图界面背景修改为与正在播放文件同名的资源，找不到时使用默认背景
	private void setBackImg(int pos) {
		// Derives a raw resource name from the file name, e.g. "/music/bell.mp3" becomes "bell";
		// getIdentifier returns 0 when no such resource exists, which selects the default
		// background. A path with no '/' or no '.' in the name leaves the background unchanged.
		if (list != null && pos >= 0 && pos < list.size()) {
			String strFile = list.get(pos);
			int lastSlashPos = strFile.lastIndexOf('/');
			if (lastSlashPos > -1) {
				String ringname = strFile.substring(lastSlashPos + 1);
				int lastFuffixPos = ringname.lastIndexOf('.');
				if (lastFuffixPos > -1) {
					String ringname_noSuffix = ringname.substring(0, lastFuffixPos);
					int iBackground = getResources().getIdentifier(ringname_noSuffix, "raw", getPackageName());
					if (iBackground != 0) {
						getWindow().setBackgroundDrawableResource(iBackground);
					} else {
						getWindow().setBackgroundDrawableResource(R.raw.player);
					}
				}
			}
		}
	}

	// 从媒体库查找当前文件，显示标题、时长和文件大小
	private void setTextViewData(int pos) {
		if (list != null && pos >= 0 && pos < list.size()) {
			// Cleared first so a file missing from the media store shows no length rather than the
			// previous one.
			tvTime.setText("");
			String strFile = list.get(pos);
			String[] columns = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA };
			// Reads the whole external audio table ordered by title key and scans it, comparing
			// the DATA path case-insensitively; the first match fills the views. With no match,
			// the name and size keep their earlier values.
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Media.TITLE_KEY);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String strData = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					if (strData.equalsIgnoreCase(strFile)) {
						int time = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
						String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
						long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
						tvName.setText(title);
						tvTime.setText(Definition.FormatTime(time)); // 显示时间长度
						tvFilesize.setText(Definition.FormatFileSize(size));
						break;
					}
				}
				// Reached after the break as well, so the cursor is closed whether or not a row
				// matched.
				cursor.close();
			}
		}
	}

	// Activity暂停时回调，此时停止播放，播放按钮显示
	protected void onPause() {
		// Only a player that is playing gets stopped; a paused one keeps its state and position,
		// so Play resumes it on return.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY);
			}
		}
		super.onPause();
	}

	// 在销毁前调用
	protected void onDestroy() {
		// The timer stops first so its thread posts no more progress ticks that read the player.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}

	// 添加铃声并将其设为指定类型（来电、短信、闹钟）的默认铃声
	private boolean addAndSetRingtone(String strFile, int settype) {
		// settype is a RingtoneManager TYPE_ constant; the result is false when the media store
		// insert returns null.
		boolean ret = false;
		Uri uri = addRingtone(strFile, settype);
		// 将URI设为默认的铃声
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, uri);
			ret = true;
		}
		return ret;
	}

	// 添加铃声
	private Uri addRingtone(String strTrackFullFileName, int settype) {
		ContentValues values = new ContentValues();// 新建要写入媒体库的字段集合
		// 添加各个字段的值
		values.put(MediaStore.Audio.Media.DATA, strTrackFullFileName);
		File sourceFile = new File(strTrackFullFileName);
		// The title is the file name with its extension, and File.length gives 0 for a missing
		// file.
		values.put(MediaStore.Audio.Media.TITLE, sourceFile.getName());
		values.put(MediaStore.Audio.Media.SIZE, sourceFile.length());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");

		// For any other settype none of the four flags are written.
		if (settype == RingtoneManager.TYPE_RINGTONE) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_NOTIFICATION) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		} else if (settype == RingtoneManager.TYPE_ALARM) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		// getContentUriForPath chooses the internal or external audio table from the path, and the
		// delete and the insert both use it, so an earlier row for the same path is replaced.
		Uri uriBase = MediaStore.Audio.Media.getContentUriForPath(strTrackFullFileName);
		// 先做一次删除操作，不然会多出来另外一条记录
		getContentResolver().delete(uriBase, MediaStore.MediaColumns.DATA + "=?", new String[] { strTrackFullFileName });
		return getContentResolver().insert(uriBase, values); // 添加新记录
	}

	// 为联系人设置铃声
	private boolean chooseContactForRingtone(String strTrackFullFileName) {
		boolean ret = false;
		Uri uri = addRingtone(strTrackFullFileName, RingtoneManager.TYPE_RINGTONE);
		if (uri != null) {
			try {
				// Opens ChooseContactActivity in this package explicitly, passing the new media
				// URI with ACTION_EDIT; any exception, such as a missing activity, leads to false
				// and the failure toast.
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				String packname = this.getPackageName();
				String strClass = packname + ".ChooseContactActivity";
				intent.setClassName(packname, strClass);
				startActivityForResult(intent, 2);
				ret = true;
			} catch (Exception e) {

			}
		}
		if (ret == false)
			Toast.makeText(PlayerActivity.this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return ret;
	}

	// 选择铃声的界面返回结果后回调，将选中的铃声设为对应类型的默认铃声
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and only they reach super.
		if (resultCode == RESULT_OK) {
			// The request code doubles as the ringtone type, so a caller must pass a
			// RingtoneManager TYPE_ constant as the code; other codes set nothing. data must be
			// non-null here.
			Uri fileUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (fileUri != null) {
				switch (requestCode) {
				case RingtoneManager.TYPE_RINGTONE:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, fileUri);
					// 设置铃声成功
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, fileUri);
					break;
				case RingtoneManager.TYPE_ALARM:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, fileUri);
					break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 触屏事件回调
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views arrive here, and returning true consumes them.
		// Opening SetActivity triggers onPause, which stops playback, so Play is shown first.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// 显示播放按钮
			hander.sendEmptyMessage(SHOW_PLAY);
			if (list == null || iCurPos < 0 || iCurPos >= list.size()) {
				Toast.makeText(getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}

			// 跳转到设置页面，单击屏幕跳转以后，提示文字已经不需要了
			Intent intent = new Intent(this, SetActivity.class);
			intent.putExtra("file", list.get(iCurPos));
			startActivity(intent);
			// The hint stays hidden for the rest of this activity's life.
			tvWarning.setVisibility(View.GONE);// 不显示warning

			break;
		}
		return true;
	}

}
