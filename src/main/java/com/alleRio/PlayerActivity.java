/*
 * Plays a list of audio file paths passed in the launching intent, one at a time, with play,
 * pause, previous and next buttons and a seek bar. A Handler created on the UI thread is the
 * single place that swaps the play/pause buttons, refreshes the time label and seek bar, and
 * performs seeks. A Timer posts a progress update to it every second while playback runs. Each
 * track change sets the window background, looks up title, duration and size in the external audio
 * MediaStore, and rebuilds the MediaPlayer with reset, setDataSource, prepare and start. Helpers
 * insert a file into MediaStore flagged as ringtone, notification or alarm and make it a system
 * default, and releasing a touch on the screen opens SetActivity for the current file.
 */
package com.alleRio;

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

public class PlayerActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener  {
    private static final String TAG = "PlayerActivity";
    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvName;
    private TextView tvFilesize;
    private SeekBar seekBar;
    private Button btnPause;
    private Button btnPlay;
    private Button btnPrev;
    private Button btnNext;
    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread; the timer
     * thread and the listeners post codes to it instead of touching views directly.
     */
    private Handler hander;
    /**
     * True only after the pause button was pressed; it makes the play button resume with start()
     * instead of loading the file again. Track changes, completion and the stop in onPause set it
     * back to false.
     */
    private boolean bPause = false;
    /**
     * Index into list of the current file, read from the "cur_pos" extra with default 0; previous
     * and next clamp it to the list bounds.
     */
    private int iCurPos;
    private ArrayList<String> list;
    /**
     * Message codes dispatched by the handler; only their being distinct matters to the switch
     * below.
     */
    public  final   static  int     SEEK_PROGRESS = 1004;
    public  final   static  int     SHOW_PLAY     = 1201;
    public  final   static  int     SHOW_PAUSE    = 1202;
    public  final   static  int     UPDATE_PROGRESS= 1203;
    private static boolean bWarning   = true;
    private MediaPlayer mediaPlayer;
    private TextView    tvWarning;
	private Timer 		timer;
	private TimerTask 	timerTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.play);
        	
        Intent intentData = getIntent();
        iCurPos = intentData.getIntExtra("cur_pos", 0);
        // May be null when the extra is absent; showButton, setBackImg, setTextViewData and the
        // play button all test for null before indexing.
        list = (ArrayList<String>) intentData.getSerializableExtra("list");
        
        hander = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case SHOW_PAUSE:
                        btnPlay.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        break;
                    case SHOW_PLAY:
                        btnPlay.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        break;
                    case UPDATE_PROGRESS:
                    	if(mediaPlayer != null){
                    		int curLen = mediaPlayer.getCurrentPosition();
                    		int totalLen = mediaPlayer.getDuration();
                    		// Guards the division below, since a player with no known duration
                    		// reports zero or less.
                    		if(totalLen > 0){
		                    	String strObj = Definition.FormatTime(curLen) + "/" + Definition.FormatTime(totalLen);
		                    	tvTime.setText(strObj);
		                    	// Multiplying before dividing keeps integer precision: at 30000 ms
		                    	// of 120000 ms with max 100, 100 * 30000 / 120000 gives 25.
		                    	seekBar.setProgress(seekBar.getMax() * curLen / totalLen);
                    		}
                    	}
                    	break;
                    case SEEK_PROGRESS:{
                    	Integer progress = (Integer) msg.obj;
                        seekBar.setProgress(progress.intValue());
                        // Reverse of the progress mapping: progress 25 of a 120000 ms track gives
                        // 120000 * 25 / 100 = 30000 ms to seek to.
                        int iMillis = mediaPlayer.getDuration() * progress.intValue() / seekBar.getMax();
                        mediaPlayer.seekTo(iMillis);
                    }
                    	break;
                }
            }
        };

        initView();
        
        timerTask = new TimerTask(){
        	@Override
        	public void run() {
        		// Runs on the Timer's background thread, so it only posts a message, and only
        		// while playing, so a paused or stopped player leaves the display as it is.
        		if(mediaPlayer != null && mediaPlayer.isPlaying()){
        			hander.sendEmptyMessage(UPDATE_PROGRESS);
        		}
        	}
        };
    	
        timer = new Timer();
        // First tick at once, then every 1000 ms until onDestroy cancels it.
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
        // The scale of 100 is what the progress and seek arithmetic in the handler divides by.
        seekBar.setMax(100);

        
        btnPlay = (Button)findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(PlayerActivity.this);

        btnPause = (Button)findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(PlayerActivity.this);

        btnPrev = (Button)findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(PlayerActivity.this);

        btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setOnClickListener(PlayerActivity.this);
        
        setBackImg(iCurPos);
        setTextViewData(iCurPos);
        
        showButton();
        seekBar.setIndeterminate(false);
        seekBar.setOnSeekBarChangeListener(PlayerActivity.this);
        
        mediaPlayer = new MediaPlayer();
        // Reset puts the player back in its idle state and bPause false makes the next play press
        // load the file again. The time label keeps only the part after the last '/', so
        // "01:10/03:25" becomes "03:25"; with no '/' lastIndexOf gives -1 and the whole text
        // stays.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp){
                mediaPlayer.reset();
                bPause = false;
                hander.sendEmptyMessage(SHOW_PLAY);
                String strText = tvTime.getText().toString();
                tvTime.setText(strText.substring(strText.lastIndexOf('/') + 1));
                seekBar.setProgress(0);
            }
        });
        
    	// Adds a banner into the ad_layout container and requests an ad for it.
    	AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
    	layout.addView(adView);
    	adView.loadAd(new AdRequest());
    }
    /**
     * For two or more entries, Prev is hidden at index 0, Next at the last index, and both shown
     * in between; with a null, empty or one-entry list both are hidden. Example: size 3 and index
     * 2 hides Next and shows Prev.
     */
    private void showButton() {
    	if(list != null && list.size() != 0 && list.size() != 1){
    		if(iCurPos == 0){
                  btnPrev.setVisibility(View.GONE);
                  if(iCurPos < list.size() - 1){
                      btnNext.setVisibility(View.VISIBLE);
                  }
              }
              if(iCurPos > 0 && iCurPos < list.size() - 1) {
                  btnPrev.setVisibility(View.VISIBLE);
                  btnNext.setVisibility(View.VISIBLE);
              }
              if(iCurPos == list.size() - 1){
                  btnNext.setVisibility(View.GONE);
                  if(iCurPos > 0){
                      btnPrev.setVisibility(View.VISIBLE);
                  }
    		}
    	}else{
        	btnPrev.setVisibility(View.GONE);
        	btnNext.setVisibility(View.GONE);
    	}
	}
    public void onClick(View v) {
        if(v.getId() == btnPlay.getId()){
            // The pause button is shown before loading starts; the message runs after onClick
            // returns, and each failure path below posts SHOW_PLAY to swap back.
            hander.sendEmptyMessage(SHOW_PAUSE);
            if(bPause) {
                if(mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }else{
            	// Fresh start: the player is expected to be idle here, as after construction, the
            	// completion reset or the reset in onPause.
            	if(list != null && iCurPos >= 0 && iCurPos < list.size()){
            		if(mediaPlayer != null){
                        try {
							mediaPlayer.setDataSource(list.get(iCurPos));
	                        mediaPlayer.prepare();
	                        mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						// Reset after a failed load so a later setDataSource is allowed again.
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
            		Toast.makeText(this.getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
            	}
            }
        }else if(v.getId() == btnPause.getId()){
            hander.sendEmptyMessage(SHOW_PLAY);
            // Set even when nothing was playing, so the next play press takes the resume branch.
            bPause = true;
            if(mediaPlayer != null && mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
        }else if(v.getId() == btnPrev.getId()){
            iCurPos--;
            // Clamps at the first entry; showButton normally hides Prev there anyway.
            if(iCurPos < 0){
                iCurPos = 0;
            }
            showButton();
            setBackImg(iCurPos);
            setTextViewData(iCurPos);
            seekBar.setProgress(0);
            try{
                bPause = false;
                // Stop only applies to a playing player, but reset runs in both branches so
                // setDataSource is legal next.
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
            }catch (IllegalStateException e) {
                mediaPlayer.reset();
                hander.sendEmptyMessage(SHOW_PLAY);
                e.printStackTrace();
            }catch (IOException e) {
                hander.sendEmptyMessage(SHOW_PLAY);
                e.printStackTrace();
            }
        }else if(v.getId() == btnNext.getId()){
            iCurPos++;
            // Clamps at the last entry: with size 3, index 2 becomes 3 and is stepped back to 2.
            if(iCurPos == list.size()){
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
            }catch (IllegalStateException e) {
                mediaPlayer.reset();
                hander.sendEmptyMessage(SHOW_PLAY);
                e.printStackTrace();
            }catch (IOException e) {
                hander.sendEmptyMessage(SHOW_PLAY);
                e.printStackTrace();
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser){ // progress from 0~100
        Log.i(TAG, "porgress="+progress) ;
        // Only drags by the user during playback seek; the handler's own setProgress calls arrive
        // with fromUser false, so they never loop back into a seek.
        if(fromUser && mediaPlayer.isPlaying()){
            Message msg = new Message();
            msg.what = SEEK_PROGRESS;
            msg.obj = Integer.valueOf(progress);
            hander.sendMessage(msg);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

	/**
	 * Strips directory and extension from the path and uses the rest as a raw resource name, so
	 * "/music/rain.mp3" looks up R.raw.rain and falls back to R.raw.player. A path with no '/' or
	 * no '.' in the name leaves the background unchanged.
	 */
	private void setBackImg(int pos) {
    	if(list != null && pos >= 0 && pos < list.size()){
	        String strFile = list.get(pos);
	        int lastSlashPos = strFile.lastIndexOf('/');
	        if (lastSlashPos >-1){
	            String ringname = strFile.substring(lastSlashPos + 1);
	            int lastFuffixPos = ringname.lastIndexOf('.');
	            if (lastFuffixPos >-1) {
	                String ringname_noSuffix = ringname.substring(0, lastFuffixPos);
	                int iBackground = getResources().getIdentifier(ringname_noSuffix, "raw", getPackageName());
	                if(iBackground != 0){
	                    getWindow().setBackgroundDrawableResource(iBackground);
	                }else{
	                	getWindow().setBackgroundDrawableResource(R.raw.player);
	                }
	            }
	        }
    	}
	}
	private void setTextViewData(int pos) {
		if(list != null && pos >= 0 && pos < list.size()){
			// Cleared first so the label stays empty when no MediaStore row matches the path.
			tvTime.setText("");
			
			String strFile = list.get(pos);
	        String[] columns= {
	                                                        MediaStore.Audio.Media.TITLE,
	                                                        MediaStore.Audio.Media.DURATION,
	                                                        MediaStore.Audio.Media.SIZE,
	                                                        MediaStore.Audio.Media.DATA
	                                                       };
	        
	        // 得到需要的列数值
	        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Media.TITLE + "_key");
	        
	        // Scans every audio row and compares its DATA path case-insensitively with the file;
	        // the first match fills name, duration and size and ends the scan, and with no match
	        // the name and size labels keep their old text.
	        if (cursor != null) {
	            while (cursor.moveToNext()) {
	            	String strData = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	                if(strData.equalsIgnoreCase(strFile)) {
	                    int time = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
	                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
	                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
	                    tvName.setText(title);
	                    tvTime.setText(Definition.FormatTime(time));
	                    tvFilesize.setText(Definition.FormatFileSize(size));
	                    break;
	                }
	            }
	            // Closed on both the matched and unmatched paths, since break only leaves the
	            // loop.
	            cursor.close();
	        }
		}
	}

    @Override
    protected void onPause() {
        // Only a playing player is stopped and reset; a paused one keeps its state and bPause, so
        // play resumes it on return.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
            bPause = false;
            
            hander.sendEmptyMessage(SHOW_PLAY);
        }
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Stops the one-second ticks before the player is released and the activity goes away.
		timerTask.cancel();
		timer.cancel();
		mediaPlayer.release();
		super.onDestroy();
	}
	
    /**
     * settype is a RingtoneManager TYPE_ constant; returns true only when the MediaStore insert
     * produced a URI that was then set as that default.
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
     * Fills path, file name as title, byte length and MIME type; each of the three known types
     * sets its own flag true and the rest false, and any other type leaves the flags unset.
     */
    private Uri addRingtone(String strFile, int settype) { // settype: Ringtone, Alarm, Notification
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
        // Picks the internal or external audio table that matches the path.
        Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strFile);
        // delete recorderd items
        getContentResolver().delete(localUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strFile });
        // The delete before it removes rows with the same path, so repeated calls do not pile up
        // duplicate entries; insert returns the new row's URI, or null on failure.
        return getContentResolver().insert(localUri, cvs);
    }

	/**
	 * Inserts the file as a ringtone and opens ChooseContactActivity in this package with
	 * ACTION_EDIT on the new URI. Returns true once the activity is started, false when the insert
	 * gave no URI or starting threw.
	 */
	private boolean chooseContactForRingtone(String strFile) {
        boolean ret = true;
        Uri localUri = addRingtone(strFile, RingtoneManager.TYPE_RINGTONE);
        if (localUri != null) {
            try {
                Intent localIntent = new Intent(android.content.Intent.ACTION_EDIT, localUri);
                String packname = getPackageName();
                String strClass = packname + ".ChooseContactActivity";

                localIntent.setClassName(packname, strClass);

                // This request code makes onActivityResult treat a returned picked URI as the
                // notification sound.
                startActivityForResult(localIntent, RingtoneManager.TYPE_NOTIFICATION);
                return ret;
            } catch (Exception e) {
            }
        } 
        Toast.makeText(this, getString(R.string.tip_set_fail),Toast.LENGTH_SHORT);
        ret = false;
        return ret;
    }

    // 选择联系人或者铃声完成后返回该Activity消息
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code decides which system default the picked URI replaces; results other
        // than RESULT_OK, a missing URI or an unknown code change nothing.
        if (resultCode == RESULT_OK) {
            Uri localUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (localUri != null) {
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
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Any touch released on an area no child view consumed opens SetActivity for the current
		// file and hides the setup hint. With no current file it shows the no-play tip instead.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			// Shows the play button before SetActivity opens over this screen.
			hander.sendEmptyMessage(SHOW_PLAY);
			if(list == null || iCurPos < 0 || iCurPos >= list.size()){
				Toast.makeText(this.getApplicationContext(), R.string.tip_no_play, Toast.LENGTH_SHORT).show();
				break;
			}
	        Intent intent = new Intent(PlayerActivity.this,SetActivity.class);
	        intent.putExtra("file", list.get(iCurPos));
	        startActivity(intent);
	        
			tvWarning.setVisibility(View.GONE);
		}
		break;

		default:
			break;
		}
		// Returning true consumes every touch event that reaches the activity, not only ACTION_UP.
		return true;
	}
}
