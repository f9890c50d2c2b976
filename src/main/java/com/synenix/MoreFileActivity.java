/*
 * Shows one folder of a remote ringtone library as a list, where the user can open subfolders,
 * stream a preview of a file or download it to external storage. onCreate checks the network and
 * takes the folder URL from the "cur_url_dir" extra, or URL_ROOT without it. It then starts
 * AsyncRefresh, which reads the folder's index1.xml line by line on a worker thread and posts the
 * entries to the main-thread handler. All list and dialog changes go through that handler, keyed
 * by the message codes near the end of the class. The download and preview threads share
 * bInDownload and previewPlayer with onStop and onKeyDown.
 */
package com.synenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.rw.utils.Definition;
import com.rw.utils.DialogUtil;
import com.rw.utils.MultiDownloadNew;
import com.rw.utils.NetworkUtil;
import com.rw.utils.RingInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class MoreFileActivity extends Activity {    
	private static final String TAG = "MoreFileActivity";

	/**
	 * Folder URLs built from this root keep a trailing separator, because getList and the row
	 * buttons append names straight onto the folder URL.
	 */
	public static final String URL_ROOT = "http://www.ringtone-host.example/ringtone_lib/";
	/**
	 * Lets onResume skip its first call, since onCreate has already started a refresh; every later
	 * resume reloads the list.
	 */
	private boolean bFirst = true;
	/**
	 * Set by the download monitor thread and cleared on the main thread by onStop and the back
	 * key; volatile so the monitor sees the clear on its next poll.
	 */
	private volatile boolean bInDownload = false;
	
	private String strURLPath;
	private FileAdapter adapter;
	/**
	 * Backing list read by FileAdapter; only the REFRESH_LIST case changes it.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	/* Dialog */
	private ProgressDialog pdg;
	/**
	 * Streaming Message Dialog
	 */

	private ProgressDialog mStreamingProgressDlg;
	private ListView listView;
	/**
	 * Kept so onStop can cancel a refresh that is still running.
	 */
	private AsyncRefresh refreshTask = null;

	/**
	 * Created on the main thread, so messages posted by AsyncRefresh, the preview thread and the
	 * download monitor all run here and may touch the dialogs and the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				// The entries the worker thread read replace the list here, on the main thread,
				// so the list changes only as the adapter is notified.
				if (listView != null) {
					list.clear();
					list.addAll((ArrayList<RingInfo>) msg.obj);
					listView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case HIDE_DIALOGPROGRESS:
				pdg.dismiss();
				break;
			case SHOW_DIALOGPROGRESS:
				pdg.show();
				break;
			case UPDATE_PROGRESS:
				// msg.obj is the Integer percent from downTask.onProgressUpdate, so the dialog
				// shows just the number, such as "42".
				pdg.setMessage((msg.obj).toString());
				pdg.show();
				break;
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			case DOWNLOAD_FINSHED:
				// Scans the whole download directory, the same path the download button builds:
				// external storage, RINGWALL_ROOT_DIRECTORY, package name,
				// RINGWALL_DOWNLOAD_DIRECTORY.
				String strDest = Environment.getExternalStorageDirectory()
						+ File.separator + Definition.RINGWALL_ROOT_DIRECTORY + File.separator
						+ getPackageName() + File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;			
				
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);   
				intent.setData(Uri.fromFile(new File(strDest)));   
				sendBroadcast(intent); 
		
				pdg.dismiss();
				break;
			case CHANGE_STREAMING_TEXT:
				mStreamingProgressDlg.setMessage((String) msg.obj);
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);

		// Without a network only the alert is shown and initView never runs, so listView and pdg
		// stay null; onResume and onKeyDown check for that.
		if(!NetworkUtil.isNetworkAvailable(getApplicationContext())){
			DialogUtil.showFinalAlert(MoreFileActivity.this, R.drawable.ic_launcher,
							getString(R.string.alert_tip_title),
							getString(R.string.no_network_msg),
							getString(R.string.alert_ok_button));
		}else{
			Intent intent = getIntent();
			strURLPath = intent.getStringExtra("cur_url_dir");
			
			// Null for a screen started without the extra, which then shows the root folder.
			if( strURLPath == null){
				strURLPath = URL_ROOT;
		   	}
			
			initView();
			
			refreshTask = new AsyncRefresh();
		    refreshTask.execute(strURLPath);
		}
	}

	private void initData() throws IOException {
		getList(strURLPath);
	}

	private void initView() {
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
	
		listView = (ListView)findViewById(R.id.fold_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The position indexes list directly, since the adapter reads rows from it.
				RingInfo info = list.get(position);
				// Taps on a file row do nothing; files are handled by the row's preview and
				// download buttons.
				if (info.getType() == RingInfo.TYPE_FILE)
					return;
				// Title plus separator, such as root + "Funny" + '/', keeps the trailing separator
				// that getList needs when it appends "index1.xml".
				String strUrl = strURLPath + info.getTitle() + File.separatorChar;		
				Intent intent = new Intent(MoreFileActivity.this,
						MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});
		/* **********MediaPlayer************** */
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stop halts and resets the shared player but keeps it for the next preview; onStop
		// releases it.
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						
						if (previewPlayer != null){
							previewPlayer.stop();	
							previewPlayer.reset();
						}
					}
				});
		
		// get our layout and add our ads.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner goes into the ad_layout container of net_folder.
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	
	private int getSize() {
		int nCount = 0;
		if (list != null)
			nCount = list.size();
		return nCount;
	}

	/**
	 * Returns null for out-of-range positions, so getView skips such rows.
	 */
	private RingInfo getElement(int pos) {
		if (list != null && pos > -1 && pos < list.size()) {
			return list.get(pos);
		} else {
			return null;
		}
	}

	/**
	 * Connects with a 10 s timeout and returns the body stream, or null on any exception;
	 * getResponseCode sends the request, and getInputStream throws for an HTTP error status, which
	 * also yields null. The caller closes the stream.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL="+strURL);
		InputStream isr = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url
			.openConnection();
			httpConn.setConnectTimeout(10000);
			httpConn.getResponseCode();
			isr = httpConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isr;
	}

	private ArrayList<RingInfo> getList(String strPathURL) throws IOException {
		// The adapter reads the list on the UI thread, so the entries are read into a list of their
		// own on the AsyncRefresh worker thread. REFRESH_LIST puts them into the adapter's list.
		ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
		// A null stream (bad URL, timeout, I/O error) is thrown below as an IOException, as is a
		// bad number in a line, so the refresh reports it as an error.
		// The path must end with a separator for this name to land inside the folder.
		InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
		try {
			BufferedReader br;
			if (isr != null) {
				br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if (br != null) {
					String strLine = null;
					while (null != (strLine = br.readLine())) {
						// Folder lines carry a FileSum tag; every other line is tried as a file
						// entry, and a line that matches neither pattern, such as an XML header,
						// adds nothing.
						if (strLine.contains("<FileSum>")) {
							// Each lazy group captures text up to the next '<', so a name
							// containing '<' would be cut short.
							Matcher matcher = Definition.RegMatchSplit(
						 			strLine,
						 			".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if (matcher != null && matcher.find()) {
								RingInfo info = new RingInfo();
								if (3 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									info.setSum(Integer.parseInt(matcher
											.group(3)));
									entries.add(info);
									Log.i(TAG, "name="+matcher.group(1)
													+ ", sum="   + matcher.group(3));
								}
							}
						} else {
							Matcher matcher = Definition
									.RegMatchSplit(
											strLine,
											".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if (matcher != null && matcher.find()) {
								RingInfo info = new RingInfo();
								if (4 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FILE);
									// Size is stored as a long and duration as an int; getView
									// shows the duration with an "s" suffix.
									info.setSize(Long.parseLong(matcher
											.group(3)));
									info.setTime(Integer.parseInt(matcher
											.group(4)));
									entries.add(info);
									Log.i(TAG, "name="+matcher.group(1)
													+ ", size="  + matcher.group(3)
													+ ", time="  + matcher.group(4));
								}
							}
						}
					}
					br.close();
				}
			} else {
				throw new IOException(strPathURL + "index1.xml");
			}
		} finally {
			// Runs on every exit, including a parse exception thrown partway through the loop.
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return entries;
	}

	@Override
	protected void onResume() {
		if(bFirst){
			bFirst = false;
		}else if(listView != null){
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);		
		}
		super.onResume();
	}

	/**
	 * Streams strURL through previewPlayer on a new thread while the streaming dialog is shown.
	 * prepare blocks that thread until the stream is ready; onPrepared then posts
	 * CHANGE_STREAMING_TEXT so the text changes on the main thread. On completion the dialog is
	 * dismissed and the player reset for the next preview, and any exception dismisses it and
	 * posts ERROR.
	 */
	public void audit(final String strURL, final Context c) {
		// Null only when initView has not run; the dialog is then built the same way from c.
		if (mStreamingProgressDlg == null) {
			mStreamingProgressDlg = new ProgressDialog(c);
			mStreamingProgressDlg.setMessage(c
					.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(c.getString(R.string.btn_stop),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							if (previewPlayer != null){
								previewPlayer.stop();			
								previewPlayer.reset();
							}
						}
					});
		}

		// For ".../Funny/bell.mp3" this gives "bell.mp3"; with no '/' the index is -1 + 1 = 0, so
		// the whole string is used.
		final String strFileName = strURL.substring(strURL
				.lastIndexOf('/') + 1);

		mStreamingProgressDlg.setTitle(strFileName);
		mStreamingProgressDlg.setMessage(c
				.getString(R.string.mStreaming_message));

		mStreamingProgressDlg.show();
		new Thread(new Runnable() {

			public void run() {
				try {
					
					// After onStop releases and nulls the player, the next preview builds a new
					// one here.
					if (previewPlayer == null)
						previewPlayer = new MediaPlayer();

					// reset returns a used player to the idle state so setDataSource may be called
					// again.
					previewPlayer.reset();
					previewPlayer.setDataSource(strURL);
					previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							try {
								mStreamingProgressDlg.dismiss();		
								previewPlayer.reset();
							} catch (Exception e) {
							}
						}

					});

					previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						public void onPrepared(MediaPlayer mp) {
							Log.i(TAG, "prepared...");
							Message msg = new Message();
							msg.what = CHANGE_STREAMING_TEXT;
							msg.obj = c.getString(R.string.msg_playing);
							handler.sendMessage(msg);
						}
					});
					previewPlayer.prepare();
					previewPlayer.start();
				} catch (Exception e) {		
					e.printStackTrace();
					mStreamingProgressDlg.dismiss();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();

	}

	/**
	 * Rows come from getSize and getElement, so the adapter always reflects the activity's list.
	 */
	class FileAdapter extends BaseAdapter {
		private Context context;

		public FileAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return MoreFileActivity.this.getSize();
		}

		public Object getItem(int position) {
			return MoreFileActivity.this.getElement(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			  try {
				
				final ViewHolder holder;
				// The ViewHolder stored as the tag lets a recycled row skip the findViewById
				// lookups.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
					holder = new ViewHolder();		
					convertView = inflater.inflate(R.layout.net_file_item, null);
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
					holder.tv_filesize = (TextView) convertView.findViewById(R.id.tv_filesize);
					holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
					holder.btn_preview = (Button) convertView.findViewById(R.id.btn_preview);
					holder.btn_download = (Button) convertView.findViewById(R.id.btn_download);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				RingInfo info = getElement(position);
				
				if (info != null) {
					if (info.getType() == RingInfo.TYPE_FILE)
						holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);

					holder.tv_title.setText(info.getTitle());
					holder.tv_time.setText(getString(R.string.item_times)+ info.getTime() + "s");
					holder.tv_filesize.setText(getString(R.string.item_length)+ info.getSize());

					// Listeners are set again on every bind, so a recycled row acts on its current
					// position; both read list when clicked.
					holder.btn_preview.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							RingInfo info = list.get(position);
							// File URLs join folder URL and title with no separator.
							String strURL = strURLPath  + info.getTitle();
						
							audit(strURL, MoreFileActivity.this);
						}
					});

					holder.btn_download.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							downTask task = new downTask();
			
							// Slot 0 is the source URL, 1 the destination path and 2 the temp
							// directory, the order downTask.doInBackground reads them in.
							Object objs[]=new Object[3];
							String strnameOnly =  list.get(position).getTitle();
							objs[0] = strURLPath + strnameOnly;
			
							StringBuilder sbRoot = new StringBuilder();
			
							sbRoot.append(Environment.getExternalStorageDirectory());
							sbRoot.append(File.separator);
							sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
							sbRoot.append(File.separator);
							sbRoot.append(getPackageName());
							sbRoot.append(File.separator);
							
							StringBuilder sbDownload = new StringBuilder();
							sbDownload.append(sbRoot);
							sbDownload.append(Definition.RINGWALL_DOWNLOAD_DIRECTORY);
							sbDownload.append(File.separator);
							File fDownloadDir = new File(sbDownload.toString());
							sbDownload.append(strnameOnly);
							
							File fDest = new File(sbDownload.toString());
							// Compares canonical paths, so a title such as "../x" that resolves
							// outside the download directory only shows an error toast.
							if(!isInsideDir(fDownloadDir, fDest)){
								Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show();
								return;
							}
							if(!fDest.getParentFile().exists()){
								// mkdirs creates the download directory and any subfolders named
								// in the title.
								fDest.getParentFile().mkdirs();
							}
							objs[1] = sbDownload.toString();

							// An existing file is never overwritten; the user only gets a toast.
							if(fDest.exists()){						
								Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
							}else{
								StringBuilder sbTemp = new StringBuilder();
								sbTemp.append(sbRoot);
								sbTemp.append(Definition.RINGWALL_TEMP);
								sbTemp.append(File.separator);	
								File fTemp = new File(sbTemp.toString());
								if(!fTemp.exists()){
									fTemp.mkdirs();
								}
								objs[2] = sbTemp.toString();
			
								task.execute(objs);
							}
							
						}
					});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}		
		
	}
	
	class ViewHolder {
		TextView tv_title, tv_filesize, tv_time;
        ImageView iv_ico;
        Button btn_preview,btn_download;
	}

	/**
	 * The separator appended to the canonical base keeps out a sibling with the same prefix: base
	 * "/sdcard/dl/" rejects "/sdcard/dl2/a", which "/sdcard/dl" alone would accept. A path that
	 * can't be resolved returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void fileScan(String file) {
		Uri uri = Uri.parse("file://" + file);
		Intent scanFileIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(scanFileIntent);
	}

	/**
	 * doInBackground returns as soon as the monitor thread starts, so onPostExecute posts
	 * DOWNLOAD_FINSHED while the download goes on; later UPDATE_PROGRESS messages show pdg again,
	 * and the monitor's last message hides it or shows the error.
	 */
	class downTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(BEGIN_DOWNLOAD);
		}

		@Override
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(DOWNLOAD_FINSHED);
		}
		
		/**
		 * Not an AsyncTask override, since its parameter is an int; it runs on the monitor thread
		 * and so reaches the dialog through handler.
		 */
		protected void onProgressUpdate(int percent) {
			Log.i(TAG,"progress="+percent);
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			msg.obj = percent;
			handler.sendMessage(msg);
		}
		
		@Override
		protected synchronized Object doInBackground(Object... objs) {
			String strURL 	= (String) objs[0];
			final String strDest 	= (String) objs[1];
			String strTemp 	= (String) objs[2];
			// The downloader gets 3 with the source URL, destination path and temp directory, and
			// runs on its own thread after start.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(3,strURL, strDest, strTemp);
			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					bInDownload = true;
					// The monitor polls every 200 ms until the downloader reports 100 or has ended
					// short of it, which shows the error. Clearing
					// bInDownload (from onStop or the back key) stops the downloader and ends the
					// loop. An interrupt only posts ERROR, and the loop keeps polling.
					while (multiDownload.getPercntInt() < 100 && multiDownload.isAlive()) {
						try {
							if (bInDownload) {
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							} else {
								multiDownload.stopRun();
								break;
							}
						} catch (InterruptedException e) {
							handler.sendEmptyMessage(ERROR);
						}
					}

					// Runs whether the download finished, was stopped or failed.
					fileScan(strDest);
					
					// A download stopped by clearing bInDownload ends with the dialog hidden, not
					// the error.
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}
			});
			tdDownload.start();
			return true;
		}
	}
	
	@Override
	protected void onStop() {	
		// Clearing the flag makes the monitor stop the downloader on its next poll; the released
		// player is nulled so audit creates a new one.
		bInDownload = false;
		if (previewPlayer != null){
			if(previewPlayer.isPlaying())
				previewPlayer.stop();
			previewPlayer.release();
			previewPlayer = null;
		}
        if (refreshTask != null && !refreshTask.isCancelled()) {
        	refreshTask.cancel(true);
        }
		super.onStop();
	}

	/**
	 * Shared by the preview thread, both stop buttons and onStop; null before the first preview
	 * and after onStop.
	 */
	private MediaPlayer previewPlayer;

	/**
	 * Back always clears bInDownload, so it also stops a running download; while pdg is showing,
	 * the key only dismisses it and the screen stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bInDownload = false;
			if (pdg != null && pdg.isShowing()) {
				pdg.dismiss();
				return true;
			} else {
				super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Values for Message.what, dispatched by handler.
	 */
	public static final int REFRESH_LIST = 1231;
	public static final int SHOW_DIALOGPROGRESS = 1232;
	public static final int HIDE_DIALOGPROGRESS = 1233;
	public static final int UPDATE_PROGRESS = 1234;
	public static final int ERROR = 1235;
	public static final int DOWNLOAD_FINSHED = 1236;
	public static final int CHANGE_STREAMING_TEXT = 1237;
	public static final int BEGIN_DOWNLOAD = 1238;
	
	/**
	 * Returns 0 from doInBackground on success or -1 on any exception; onPostExecute runs on the
	 * main thread and turns that into REFRESH_LIST or ERROR.
	 */
	class AsyncRefresh extends AsyncTask {		
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		@Override
		protected void onPreExecute() {
			if(pdg != null)
				pdg.show();
		}
		
		@Override
		protected synchronized void onPostExecute(Object result) {
			Log.i(TAG,"OnPostExecute="+((Integer)result).toString());
			// The posted message is handled after this method returns, so the dismiss below runs
			// first and an ERROR message then shows pdg again with the error text.
			if(((Integer)result) == 0) {
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
			}else {
				handler.sendEmptyMessage(ERROR);				
			}
			if(pdg != null)
				pdg.dismiss();
		}

		@Override
		protected synchronized Object doInBackground(Object... params) {
			final String strPathURL = (String) params[0];
			int iRet = 0;
			try {
				entries = getList(strPathURL);
			} catch (Exception e) {				
				e.printStackTrace();
				iRet = -1;
			}
			
			return iRet;
		}
	}
}
