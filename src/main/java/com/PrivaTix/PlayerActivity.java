/*
 * Plays a list of audio file paths passed in the launching Intent, starting at the index in
 * "cur_pos", with play, pause, previous and next buttons and a percentage seek bar. A Handler
 * built in onCreate runs every button swap, seek and progress refresh on the main thread; a Timer
 * posts UPDATE_PROGRESS each second while the player is playing, and user drags on the seek bar
 * post SEEK_PROGRESS. The bPause flag decides whether Play resumes the loaded track or loads
 * list[iCurPos] afresh. Media store rows supply the title, duration and size, a raw resource named
 * after the file sets the window background, and an ACTION_UP touch opens SetActivity for the
 * current file. Private helpers add a file to the media store and make it a default ringtone,
 * notification or alarm sound.
 */
package com.PrivaTix;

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

public class PlayerActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
	private final static String TAG = "PlayerActivity";
	private Button btnPlay;
	private Button btnPause;
	private Button btnPrev;
	private Button btnNext;
	private SeekBar seekBar;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvFilesize;
	private TextView tvTime;
	private static boolean bWarning = true;
	private TextView tvWarning;
	/**
	 * Index into list of the current track; Prev and Next clamp it to 0..size-1.
	 */
	private int iCurPos;
	private MediaPlayer mediaPlayer;
	/**
	 * True after the pause button, so the next Play calls start() on the loaded source instead of
	 * setDataSource(), which MediaPlayer rejects unless it is idle.
	 */
	private boolean bPause = false;
	/**
	 * File paths from the Intent extra "list"; may be null, and most readers check for that.
	 */
	private ArrayList<String> list;
	
	/**
	 * Message codes for hander: SEEK_PROGRESS carries the new seek-bar progress as an Integer in
	 * obj, the others carry nothing.
	 */
	public final static int SEEK_PROGRESS = 1004;
	private Handler hander;
	
	public final static int SHOW_PLAY = 1201;
	public final static int SHOW_PAUSE = 1202;
	/**
	 * Fires timerTask every 1000 ms from its own thread; both are cancelled in onDestroy.
	 */
	private Timer timer;
	private TimerTask timerTask;
	public final static int UPDATE_PROGRESS = 1203;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);
        Intent intent = getIntent();
        iCurPos = intent.getIntExtra("cur_pos", 0);
        list = (ArrayList<String>)intent.getSerializableExtra("list");
        // Created on the main thread, so this Handler runs there, which lets the Timer thread
        // update views only by posting messages.
        hander = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case SHOW_PLAY:
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
					break;
				case SHOW_PAUSE:
					btnPlay.setVisibility(View.GONE);
					btnPause.setVisibility(View.VISIBLE);
					break;
				case SEEK_PROGRESS:
					Integer progress = (Integer)msg.obj;
					seekBar.setProgress(progress);
					// Maps 0..max progress to milliseconds, e.g. duration 180000 and progress 25
					// of 100 gives 45000.
					int iMillis = mediaPlayer.getDuration() * progress / seekBar.getMax();
					mediaPlayer.seekTo(iMillis);
					break;
				case UPDATE_PROGRESS:
					if(mediaPlayer!=null){
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// Skips the update when there is no known duration, which also keeps the
						// division below from dividing by zero.
						if(totalLen>0){
							String strObj = Definition.FormatTime(curLen)+"/"+Definition.FormatTime(totalLen);
							tvTime.setText(strObj);
							// Multiplies before dividing so integer math keeps precision: 30000 of
							// 120000 ms gives 100*30000/120000 = 25, where dividing first would
							// give 0.
							seekBar.setProgress(seekBar.getMax()*curLen/totalLen);
						}
					}
					break;
				default:
					break;
				}
			}
		};
        initView();
        // Posts only while playing, so a paused track's time and bar stay frozen.
        timerTask = new TimerTask(){
			public void run() {
				if(mediaPlayer!=null){
					if(mediaPlayer.isPlaying()){
						hander.sendEmptyMessage(UPDATE_PROGRESS);
					}
				}
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, 0, 1000);
    }
    
    private void initView(){
    	tvTitle = (TextView)findViewById(R.id.tv_title);
    	tvTitle.setText(getString(R.string.app_name));
    	tvName = (TextView)findViewById(R.id.tv_name);
    	tvFilesize = (TextView)findViewById(R.id.tv_size);
    	tvTime = (TextView)findViewById(R.id.tv_time);
    	tvWarning = (TextView)findViewById(R.id.tv_warning);
    	tvWarning.setText(getString(R.string.txt_howto_setup));
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	// All progress values are percentages of the track length from here on.
    	seekBar.setMax(100);
    	btnPlay = (Button)findViewById(R.id.btn_play);
    	btnPlay.setOnClickListener(this);
    	btnPause = (Button)findViewById(R.id.btn_pause);
    	btnPause.setOnClickListener(this);
    	btnPrev = (Button)findViewById(R.id.btn_prev);
    	btnPrev.setOnClickListener(this);
    	btnNext = (Button)findViewById(R.id.btn_next);
    	btnNext.setOnClickListener(this);
    	setBackImg(iCurPos);
    	setTextViewData(iCurPos);
    	showButton();
    	seekBar.setIndeterminate(false);
    	seekBar.setOnSeekBarChangeListener(this);
    	// The player starts idle; no source is set until Play, Prev or Next is pressed.
    	mediaPlayer = new MediaPlayer();
    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			public void onCompletion(MediaPlayer mp) {
				// Back to idle with bPause false, so the next Play takes the fresh-load path.
				mediaPlayer.reset();
				bPause = false;
				hander.sendEmptyMessage(SHOW_PLAY);
				String strText = tvTime.getText().toString();
				// Keeps only the text after the last '/', so "a/b" becomes "b", the total length;
				// with no '/' the whole text stays.
				tvTime.setText(strText.substring(strText.lastIndexOf('/')+1));
				seekBar.setProgress(0);
			}
    		
    	});
    	
    	// Create the adView
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.ad_layout);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
    }
    
    /**
     * With fewer than two tracks both arrows are hidden; otherwise Prev shows only when iCurPos >
     * 0 and Next only when iCurPos < size-1, e.g. size 3 at index 0 shows Next alone and at index
     * 2 shows Prev alone.
     */
    private void showButton(){
    	if(list==null || list.size()==0 || list.size()==1){
    		btnPrev.setVisibility(View.GONE);
        	btnNext.setVisibility(View.GONE);
    	}else{
    		if(iCurPos==0){
    			btnPrev.setVisibility(View.GONE);
    			if(iCurPos<(list.size()-1)){
    				btnNext.setVisibility(View.VISIBLE);
    			}
    		}
    		
    		if(iCurPos>0 && iCurPos<(list.size()-1)){
    			btnPrev.setVisibility(View.VISIBLE);
    			btnNext.setVisibility(View.VISIBLE);
    		}
    		
    		if(iCurPos==(list.size()-1)){
    			btnNext.setVisibility(View.GONE);
    			if(iCurPos>0){
    				btnPrev.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    }
    
	public void onClick(View v) {
		if(v.getId()==btnPlay.getId()){
			// The swap to the pause button is posted first; each failure branch posts SHOW_PLAY to
			// undo it.
			hander.sendEmptyMessage(SHOW_PAUSE);
			if(bPause){
				if(mediaPlayer!=null){
					mediaPlayer.start();
				}
			}else{
				if(list!=null&&iCurPos>=0 && iCurPos<list.size()){
					if(mediaPlayer!=null){
						try {
							// prepare() is synchronous and blocks the main thread until the source
							// is ready.
							mediaPlayer.setDataSource(list.get(iCurPos));
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							// Returns the player to idle so a later Play can set a source again.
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
				}else{
					Toast.makeText(getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				}
			}
		}else if(v.getId()==btnPause.getId()){
			hander.sendEmptyMessage(SHOW_PLAY);
			// Marks the loaded source for resuming even when nothing was playing.
			bPause = true;
			if(mediaPlayer!=null && mediaPlayer.isPlaying()){
				mediaPlayer.pause();
			}
		}else if(v.getId()==btnPrev.getId()){
			// Clamps at the first track; Prev is hidden there, so this only guards the index.
			iCurPos--;
			if(iCurPos<0){
				iCurPos = 0;
			}
			showButton();
        	setBackImg(iCurPos);
        	setTextViewData(iCurPos);
			seekBar.setProgress(0);
			try{
				bPause = false;
				// Either branch leaves the player idle before the new setDataSource.
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}else{
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();
				hander.sendEmptyMessage(SHOW_PAUSE);
			}catch(IllegalStateException e){
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			}
		}else if(v.getId()==btnNext.getId()){
			// Clamps at the last track: size 4 at index 3 becomes 4, then back to 3, and the same
			// track reloads.
			iCurPos++;
			if(iCurPos==list.size()){
				iCurPos--;
			}
			showButton();
        	setBackImg(iCurPos);
        	setTextViewData(iCurPos);
			seekBar.setProgress(0);
			try{
				bPause = false;
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}else{
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(list.get(iCurPos));
				mediaPlayer.prepare();
				mediaPlayer.start();
				hander.sendEmptyMessage(SHOW_PAUSE);
			}catch(IllegalStateException e){
				mediaPlayer.reset();
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			} catch (IOException e) {
				hander.sendEmptyMessage(SHOW_PLAY);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only user drags during playback are forwarded; setProgress calls from the Handler arrive
	 * with fromUser false, so they never turn into seeks, and drags while paused are not applied.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i(TAG, "porgress="+progress);
		if(fromUser && mediaPlayer.isPlaying()){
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
	
	/**
	 * Takes the name after the last '/' and strips the extension, e.g. "/x/police_alarm.mp3" gives
	 * "police_alarm", and uses the raw resource of that name as the window background, or
	 * R.raw.player when none exists. A path lacking a '/' or a '.' leaves the background as it
	 * was.
	 */
	private void setBackImg(int pos){
		if(list!=null && pos>=0 && pos<list.size()){
			String strFile = list.get(pos);
			int lastSlashPos = strFile.lastIndexOf('/');
			if(lastSlashPos>-1){
				String ringname = strFile.substring(lastSlashPos+1);
				int lastFuffixPos = ringname.lastIndexOf('.');
				if(lastFuffixPos>-1){
					String ringname_noSuffix = ringname.substring(0, lastFuffixPos);
					int iBackground = getResources().getIdentifier(ringname_noSuffix, "raw", getPackageName());
					if(iBackground!=0){
						getWindow().setBackgroundDrawableResource(iBackground);
					}else{
						getWindow().setBackgroundDrawableResource(R.raw.player);
					}
				}
			}
		}
	}
	
	/**
	 * Scans every external audio row, sorted by title key, for one whose DATA matches the path
	 * ignoring case; the first match fills name, time and size, and with no match only the time is
	 * cleared.
	 */
	private void setTextViewData(int pos){
		if(list!=null && pos>=0 && pos<list.size()){
			tvTime.setText("");
			String strFile = list.get(pos);
			int Time = 0;
			long FileSize = 0;
			String title;
			String[] columns = { Media.TITLE, Media.DURATION, Media.SIZE, Media.DATA};
			Cursor cursor = this.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,columns, null, null,Media.TITLE_KEY);
			if(cursor!=null){
				while(cursor.moveToNext()){
					String strData = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
					if(strData.equalsIgnoreCase(strFile)){
						Time = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION));
						title = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
						FileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
						tvName.setText(title);
						tvTime.setText(Definition.FormatTime(Time));
						tvFilesize.setText(Definition.FormatFileSize(FileSize));
						break;
					}
				}
				// Closed after the scan whether or not a row matched.
				cursor.close();
			}
		}
	}
	
	@Override
	protected void onPause(){
		// Only a playing track is stopped; a paused one keeps its source and bPause stays true, so
		// Play resumes it on return.
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
			mediaPlayer.reset();
			bPause = false;
			hander.sendEmptyMessage(SHOW_PLAY);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// The timer is stopped before the player is released.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * settype is a RingtoneManager type; returns false when the media store insert gives no Uri.
	 */
	private boolean addAndSetRingtone(String strFile, int settype){
		Uri localUri = addRingtone(strFile, settype);
		if (localUri != null){
			RingtoneManager.setActualDefaultRingtoneUri(this, settype, localUri);
			return true;
		}else{
			return false;
		}
	}
	  
	/**
	 * Builds a media store row for the path with the file name as title, the file length as size
	 * and MIME audio/mp3; the IS_* flags are set only for the ringtone, notification and alarm
	 * types.
	 */
	private Uri addRingtone(String strFile, int settype){
		ContentValues localContentValues = new ContentValues();
		localContentValues.put(MediaStore.MediaColumns.DATA, strFile);
		File localFile = new File(strFile);
		localContentValues.put(MediaStore.MediaColumns.TITLE, localFile.getName());
		localContentValues.put(MediaStore.MediaColumns.SIZE, localFile.length());
		localContentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		if (settype == RingtoneManager.TYPE_RINGTONE){
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if (settype == RingtoneManager.TYPE_NOTIFICATION){
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}else if (settype == RingtoneManager.TYPE_ALARM){
			localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			localContentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
			localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(strFile);		  
		// Removes any existing row with the same DATA path before inserting, so repeated calls
		// leave one row for the file.
		this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{strFile});
		return this.getContentResolver().insert(contentUri, localContentValues);
	}
	
	/**
	 * Registers the file as a ringtone, then opens ChooseContactActivity by class name with
	 * ACTION_EDIT on the new Uri and request code 2; a null Uri or any launch exception ends in
	 * the failure toast and false.
	 */
	private boolean chooseContactForRingtone(String strFile){
		Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
		if(localUri!=null){
			try {
				Intent localIntent = new Intent(Intent.ACTION_EDIT, localUri);
				String packname = getPackageName();
				String strClass = packname + ".ChooseContactActivity";
				localIntent.setClassName(packname, strClass);
				startActivityForResult(localIntent, 2);
				return true;
			} catch (Exception ex) {
			}
		}
		Toast.makeText(this, getString(R.string.tip_set_fail), Toast.LENGTH_SHORT).show();
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
			// Request codes 1, 2 and 4 map to ringtone, notification and
			// alarm, and any other code is ignored.
			if (resultCode == Activity.RESULT_OK){
				// A null picked Uri changes no default.
				Uri localUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (localUri != null)
					switch (requestCode) {
					case RingtoneManager.TYPE_RINGTONE:
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, localUri);
						break;
					case RingtoneManager.TYPE_NOTIFICATION:
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, localUri);
						break;
					case RingtoneManager.TYPE_ALARM:
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, localUri);
						break;
					}
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			hander.sendEmptyMessage(PlayerActivity.SHOW_PLAY);
			if(list==null || iCurPos<0 || iCurPos>=list.size()){
				Toast.makeText(getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
			// Passes the current track's path under "file" and hides the setup hint once
			// SetActivity has been opened.
			Intent intent = new Intent(this, SetActivity.class);
			intent.putExtra("file", list.get(iCurPos));
			startActivity(intent);
			tvWarning.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		return true;
	}
}
