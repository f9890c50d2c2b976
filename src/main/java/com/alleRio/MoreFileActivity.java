/*
 * Browses a remote ringtone folder described by an index file, and lets the user open subfolders,
 * stream a preview of a file, or download it to external storage. onCreate checks the network,
 * builds the views and starts AsyncRefresh, which runs getList on a worker thread to fetch
 * "index1.xml" under the current folder URL and turn its lines into RingInfo entries. Those
 * entries reach the shared list only through a REFRESH_LIST message to the handler, and
 * FileAdapter draws that list. Row buttons start downTask, which hands the transfer to
 * MultiDownloadNew and polls it from its own thread, or call audit, which streams through
 * previewPlayer. Worker threads report back only through handler messages that drive the shared
 * pdg dialog, and onStop or the back key end a running download by clearing bInDownload.
 */
package com.alleRio;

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

/**
 * Each instance shows one folder; opening a subfolder starts a new instance with that folder's URL
 * in the "cur_url_dir" extra, so leaving it returns to the parent's instance.
 */
public class MoreFileActivity extends Activity {
	private static final String TAG = "MoreFileActivity";
	/** 父目录根URL */
	public static final String URL_ROOT = 
			"http://files.example/ringtone_lib/";
	/** 第一次进入点，否则是返回，第一次不用重新旧数据 */
	private boolean bFirst = true; 
	private ListView listView; 
	private FileAdapter adapter;
	/** 下载进行中标记，置为false时停止下载 */
	private volatile boolean bInDownload = false;

	/**
	 * The folder URL this instance lists, ending in a separator (URL_ROOT, or a parent URL plus a
	 * folder name and File.separatorChar), so names are appended to it directly.
	 */
	private String strURLPath; // http://.../
	/** 预听|物理播放引擎 */
	private MediaPlayer previewPlayer;
	/** 在线播放进度条 */
	private ProgressDialog mStreamingProgressDlg;
	/** 网络目录的对象列表 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	/** 执行请求对象 */
	private AsyncRefresh refreshTask = null;
	/**
	 * Shared spinner for refresh and download. It is created in initView, so it stays null when
	 * onCreate finds no network, which the null checks in AsyncRefresh and onKeyDown allow for.
	 */
	private ProgressDialog pdg; // 增加统一的进度条
	/** 消息通道 */
	private Handler handler = new Handler() {

		// Created on the main thread, so every case here runs there; worker threads post these
		// codes instead of touching views themselves.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			// Sent from downTask.onPostExecute, which follows as soon as doInBackground has
			// started the polling thread, so the folder scan and dismiss happen right after the
			// transfer begins.
			case DOWNLOAD_FINSHED:
				// 下载完成后，立即进行媒体库的扫描
				String strPath = Environment.getExternalStorageDirectory()
						+ File.separator + Definition.RINGWALL_ROOT_DIRECTORY + File.separator
						+ getPackageName() + File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY
						+ File.separator;
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(new File(strPath)));
				sendBroadcast(scanIntent);
				pdg.dismiss();
				break;
			case SHOW_DIALOGPROGRESS: // 显示进度条
				pdg.show();
				break;
			case HIDE_DIALOGPROGRESS: // 隐藏进度条
				pdg.dismiss();
				break;
			case BEGIN_DOWNLOAD: // 开始下载
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			case UPDATE_PROGRESS: // 更新下载进度
				// The dialog text becomes the bare percentage, e.g. 42 shows as "42".
				pdg.setMessage(((Integer) msg.obj).toString());
				pdg.show();
				break;
			case REFRESH_LIST: // 刷新列表
				// getList reads the entries into a list of its own on the worker thread. They
				// replace the adapter's list here, on the main thread, as it is notified.
				if (listView != null) {
					list.clear();
					list.addAll((ArrayList<RingInfo>) msg.obj);
					listView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}
				break;
			// Posted from onPrepared so the streaming dialog's text changes on the main thread.
			case CHANGE_STREAMING_TEXT:
				String strText = (String) (msg.obj);
				mStreamingProgressDlg.setMessage(strText);
				break;
			}
		}

	};
	/** 下载任务 */
	class downTask extends AsyncTask{    	
		/**
		 * Runs on the main thread before doInBackground and shows pdg with the download title.
		 */
		@Override
		protected void onPreExecute(){ 
			handler.sendEmptyMessage(BEGIN_DOWNLOAD);
		}
		@Override
		protected void onPostExecute(Object result) { // 显示下载完成
			handler.sendEmptyMessage(DOWNLOAD_FINSHED);
		}
		/**
		 * Not AsyncTask's own progress callback: the polling thread calls it directly, so it
		 * forwards the percentage as UPDATE_PROGRESS for the handler to show.
		 */
		protected void onProgressUpdate(int progress) {
			Log.i(TAG, "progress=" + progress); 
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			msg.obj = progress;
			handler.sendMessage(msg);
		} 
		/**
		 * 先读入(URL)，再读取临时文件下载保存到本地
		 */
		protected synchronized Object doInBackground(Object... params) {
			// Parameter order is fixed by the download button: source URL, destination file path,
			// temp folder.
			final String strURL = (String)params[0];  		// url地址
			final String strDest=(String)params[1];  	// 物理地址
			final String strTemp=(String)params[2];  	// 临时目录
			final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, 
					strDest, strTemp);// 3线程下载
			multiDownload.start();		 

			// The wait runs on a separate thread, so doInBackground returns at once.
			Thread tdDownload = new Thread(new Runnable(){    
				public void run() { 
					bInDownload = true;
					// The loop polls every 200 ms until the download reports 100 percent or has
					// ended short of it, which shows the error. If
					// onStop or the back key sets bInDownload to false, the download is told to
					// stop and the loop ends. The media scan below runs in both cases.
					while( multiDownload.getPercntInt() < 100 && multiDownload.isAlive()){
						try {
							if (bInDownload) { //在线程睡眠期间，切换false									
								Thread.sleep(200);			
								onProgressUpdate(multiDownload.getPercntInt());
							}										
							else {
								multiDownload.stopRun();
								break;
							}								
						} catch (InterruptedException e) {
							// An interrupted sleep posts ERROR, but the loop keeps polling.
							handler.sendEmptyMessage(ERROR);
						}
					}								
					// 通知扫描进去
					fileScan(strDest);
					// Example: a stop from onStop or Back leaves bInDownload false and sends
					// HIDE_DIALOGPROGRESS; a transfer that ended at 60 percent while still wanted
					// sends ERROR; one that reached 100 sends HIDE_DIALOGPROGRESS.
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}});
			tdDownload.start();  		 	
			// onPostExecute ignores this value.
			return true;
		} 
	}
	/** 初始化 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		// With no network only the alert is shown and initView is skipped, so listView, adapter,
		// pdg and mStreamingProgressDlg stay null.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			DialogUtil.showFinalAlert(MoreFileActivity.this,
					R.drawable.ic_launcher,
					getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg),
					getString(R.string.alert_ok_button));// 网络无法连接
		} else {
			// A missing extra means this instance is the top folder.
			strURLPath = getIntent().getStringExtra("cur_url_dir");
			if (strURLPath == null)
				strURLPath = URL_ROOT;
			initView();
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);			
		}
	}

	private void initData() throws IOException {
		getList(strURLPath);
	}

	private void initView() {
		pdg = new ProgressDialog(this); // 进度条初始化
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Rows map one to one onto list, so the click position indexes it directly. Files
				// ignore taps; a folder "Pop" under URL_ROOT opens URL_ROOT + "Pop/".
				RingInfo info = list.get(position);
				if (info.getType() == RingInfo.TYPE_FILE)
					return;
				String strUrl = strURLPath + info.getTitle() + File.separatorChar;
				Intent intent = new Intent(MoreFileActivity.this,
						MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});	
		// 增加预播放进度条提示，以及停止按钮
		mStreamingProgressDlg=new ProgressDialog(this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		//加停止按钮
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
				new DialogInterface.OnClickListener() {
					// Stops and resets the player to its idle state so the next audit can set a
					// new source; the player is kept, not released.
					public void onClick(DialogInterface dialog, int which) {
						if (previewPlayer != null) {
							previewPlayer.stop();
							previewPlayer.reset();
						}
				
					}
				});	
		// Adds a banner ad to ad_layout and loads it once per activity.
		AdView adView = new AdView(this, AdSize.BANNER,
                MAIN_AD_UNIT_ID);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest()); 
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		ImageView iv_ico;
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		Button btn_preview;
		Button btn_download;
	}

	/**
	 * Reads the activity's list through getSize and getElement, so notifyDataSetChanged after the
	 * handler replaces the list's contents is enough to redraw.
	 */
	class FileAdapter extends BaseAdapter {
		private Context context;
		
		public FileAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int position) {
			return getElement(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					// 通常第一次调用时将View视图转化为Holder
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.net_file_item, null);
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
					holder.tv_filesize = (TextView) convertView.findViewById(R.id.tv_filesize);
					holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
					holder.btn_preview = (Button) convertView.findViewById(R.id.btn_preview);
					holder.btn_download = (Button) convertView.findViewById(R.id.btn_download);
					convertView.setTag(holder);// 以Tag的形式绑定Holder到View视图
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// An out-of-range position gives null, and the row is returned without new
				// content.
				RingInfo info = getElement(position);
				if (info != null) {
					if (info.getType() == RingInfo.TYPE_FILE) {
						holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
					}
					holder.tv_title.setText(info.getTitle());
					holder.tv_time.setText(context.getString(R.string.item_times)+
							info.getTime()+"s");
					holder.tv_filesize.setText(context.getString(R.string.item_length)+
							info.getSize());
					// Listeners are set again on every call because rows are recycled; they read
					// list at click time using this row's current position.
					holder.btn_preview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RingInfo info = list.get(position);
							// 播放网络文件
							String strURL = strURLPath + info.getTitle();
							audit(strURL,MoreFileActivity.this);
						}
					});				

					holder.btn_download.setOnClickListener(new View.OnClickListener() {								
						public void onClick(View v) {	
							downTask task=new downTask();
							RingInfo info = list.get(position);
							String strnameOnly=info.getTitle();
							Object[] arrObjects=new Object[3];

							// Example: title "a.mp3" gives the destination external storage /
							// RINGWALL_ROOT_DIRECTORY / package name / RINGWALL_DOWNLOAD_DIRECTORY
							// / a.mp3, and the temp folder external storage /
							// RINGWALL_ROOT_DIRECTORY / package name / RINGWALL_TEMP /.
							String strURL=strURLPath+strnameOnly;
							arrObjects[0]= strURL;
							StringBuilder sbDir = new StringBuilder();
							sbDir.append(Environment.getExternalStorageDirectory());
							sbDir.append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator)
							.append(getPackageName()).append(File.separator);
							StringBuilder sbFilename = new StringBuilder();					
							sbFilename.append(sbDir).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator).append(strnameOnly);
							File fDest = new File(sbFilename.toString());
							File fDownloadDir = new File(sbDir.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY);
							// The title comes from the remote index, so a name such as "../x.mp3"
							// that resolves outside the download folder ends the click without
							// downloading.
							if (!isInsideFolder(fDownloadDir, fDest)) {
								Log.w(TAG, "invalid file name: " + strnameOnly);
								return;
							}
							if (!fDest.getParentFile().exists()) {
								fDest.getParentFile().mkdirs();
							}
							arrObjects[1]=sbFilename.toString();
							// Only the final file is checked; if it exists the user gets a toast
							// and no task starts.
							if (fDest.exists()) {
								Toast.makeText(context, R.string.tip_file_existed,
										Toast.LENGTH_LONG).show();
							} else {
								// 建立一个temp目录，用来存储临时文件
								StringBuilder stTemp = new StringBuilder();
								stTemp.append(sbDir).append( Definition.RINGWALL_TEMP).append(File.separator);
								File fTemp = new File(stTemp.toString());
								if (!fTemp.exists()) {
									fTemp.mkdirs();
								}
								arrObjects[2]=stTemp.toString();

								// The array is passed as the varargs parameters, so doInBackground
								// sees the three values in order.
								task.execute(arrObjects);
							}
						}
					});

				}

			} catch (Exception e) {
				// Any failure while binding a row is printed and the view is returned as it
				// stands.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	private int getSize() {
		return (list != null ? list.size() : 0);
	}

	/**
	 * Both paths are made canonical, so ".." parts and links are resolved before the prefix test.
	 * The separator is added to the base so that a sibling such as "Downloaded2" does not pass as
	 * inside "Downloaded", and the base folder itself does not pass either. A path that cannot be
	 * resolved is rejected.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Example: base "/sd/x/Downloaded" and target "/sd/x/Downloaded/../a.mp3" resolve to
			// "/sd/x/Downloaded/" and "/sd/x/a.mp3", so the test gives false.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null for negative positions or ones at or past the end, so getItem gives null rather
	 * than throwing.
	 */
	private RingInfo getElement(int pos) {
		return (list != null && pos > -1 && pos < list.size() ? list
				.get(pos) : null);
	}

	/**
	 * Only the connect timeout is set. Any failure is printed and null returned, so callers must
	 * check for null.
	 */
	private InputStream readXMLFromInternet(String strURL) {

		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream isr = null;
		try {	
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10000);
			// getResponseCode sends the request; a status of 400 or above makes getInputStream
			// throw, which also ends as null.
			int iRc = httpConn.getResponseCode();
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

	/**
	 * Each entry must sit on one line. A line containing "<FileSum>" becomes a folder, any other
	 * line is tried as a file, and lines matching neither pattern are skipped; the Type value is
	 * captured but not used to decide.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) throws IOException {
		ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
		
		InputStream isr = readXMLFromInternet(strPathURL+"index1.xml");
		// readXMLFromInternet returns null rather than throwing. A failed connection is therefore
		// thrown below, so the refresh reports it as an error.
		if (isr != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(isr,
						"utf-8"));
				if (br != null) {
					String strLine;
					String strMatch="";
					Matcher matcher;
					while ((strLine = br.readLine()) != null) {		        	
						if(strLine.contains("<FileSum>")){
							// Example: "<name>Pop</name><Type>d</Type><FileSum>12</FileSum>" gives
							// folder "Pop" with sum 12. A non-numeric count throws
							// NumberFormatException out of getList, and AsyncRefresh reports it as
							// an error.
							strMatch=".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<";
							matcher=Definition.RegMatchSplit(strLine, strMatch);
							if (matcher != null&&matcher.find()) {	
								RingInfo item = new RingInfo();
								if(3==matcher.groupCount()){
									item.setTitle(matcher.group(1));
									item.setType(RingInfo.TYPE_FOLDER);
									item.setSum(Integer.parseInt(matcher.group(3)));
									entries.add(item);
									Log.i(TAG,"name="+matcher.group(1)+", sum="+matcher.group(3));
									
								}
							}

						}else{
							// Tags must appear in this order. Example:
							// "<name>a.mp3</name><Type>f</Type><FileSize>2048</FileSize><Duration>30</Duration>"
							// gives file "a.mp3", size 2048, time 30.
							strMatch=".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<";
							matcher=Definition.RegMatchSplit(strLine, strMatch);
							if (matcher != null&&matcher.find()) {	
								RingInfo item = new RingInfo();
								if(4==matcher.groupCount()){
									item.setTitle(matcher.group(1));
									item.setType(RingInfo.TYPE_FILE);
									item.setSize(Long.parseLong(matcher.group(3)));
									item.setTime(Integer.parseInt(matcher.group(4)));
									entries.add(item);
									Log.i(TAG,"name="+matcher.group(1)+", size="+matcher.group(3)+
											", time="+matcher.group(4));								
								}
							}
						}
					}// end while
					br.close();
				}
			} 
			finally{
				if (isr != null) {			
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// A null stream becomes an IOException naming the index URL, which AsyncRefresh turns
			// into ERROR.
			throw new IOException(strPathURL + "index1.xml");
		}
		return entries;
	}
	@Override
	protected void onResume() {
		// The first resume follows onCreate, whose refresh is already running, so it is skipped;
		// later resumes, such as returning from a subfolder, reload. A null listView means no
		// network, so nothing is requested.
		if (bFirst)
			bFirst = false;
		else if (listView != null) {
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
		super.onResume();
	}
	/** 采用网络流的方式播放 */
	public void audit(final String strURL, final Context context){
		if(mStreamingProgressDlg==null){
			mStreamingProgressDlg=new ProgressDialog(context);
			mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			//加停止按钮
			mStreamingProgressDlg.setButton(context.getString(R.string.btn_stop),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (previewPlayer != null) {
								previewPlayer.stop();
								previewPlayer.reset();
							}
					
						}
					});		
		}	
		// The dialog title is the text after the last '/', e.g. ".../Pop/a.mp3" gives "a.mp3".
		String strFileName=strURL.substring(strURL.lastIndexOf('/')+1);
		mStreamingProgressDlg.setTitle(strFileName);
		mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
		mStreamingProgressDlg.show();
		
		// prepare blocks while the stream buffers, so playback is set up off the main thread.
		new Thread(new Runnable(){
			public void run() { 
				try {
					// onStop releases the player and sets it to null, so a preview after that
					// builds a new one.
					if(previewPlayer==null)
						previewPlayer =new MediaPlayer();
					// The player must be in its idle state before setDataSource. A preview closed
					// with Back still plays, so it is reset here to get back there.
					previewPlayer.reset();
					previewPlayer.setDataSource(strURL); //将网络流加到缓冲		
					// On completion the dialog closes and the player is reset, ready for another
					// source.
					previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){//停止播放，隐藏进度条
						public void onCompletion(MediaPlayer mp) {
							try {				
								mStreamingProgressDlg.dismiss();//停止，隐藏 
								previewPlayer.reset();//停止，未有数据源
							} catch (Exception e) {
							}
						}
					});					
					previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

						public void onPrepared(MediaPlayer mp) {
							// 通知播放
							Log.i(TAG, "prepared...");
							Message msg = new Message();
							msg.what = CHANGE_STREAMING_TEXT;
							msg.obj = context.getString(R.string.msg_playing);
							handler.sendMessage(msg);
						}						
					});
					previewPlayer.prepare();
					previewPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					// Any setup failure closes the dialog and posts ERROR, which shows pdg with
					// the error text.
					mStreamingProgressDlg.dismiss();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();	
	}

	@Override
	protected void onStop() {
		// Clearing the flag makes the polling thread stop the transfer at its next check.
		bInDownload = false;
		if (previewPlayer != null) {
			if (previewPlayer.isPlaying())
				previewPlayer.stop();

			previewPlayer.release();
			previewPlayer = null;

		}
		// Cancels a running refresh with interruption, so its result never reaches the list.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * Requests a media scan of one file, given as a plain path and turned into a file URI.
	 */
	public void fileScan(String file) {
		// 通知媒体库扫描该文件
       Uri data = Uri.parse("file://" + file);
       sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	} 

	/** 返回上一层 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back clears bInDownload whether or not a download is running. If pdg is showing, it
			// is only dismissed and the key is consumed, so the activity stays open.
			bInDownload = false;
			if (pdg != null && pdg.isShowing()) {
				pdg.dismiss(); // 在取消任务的时候用
				return true;
			} else {
				super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Loads the folder off the main thread; doInBackground returns 0 on success or -1 on any
	 * exception, and onPostExecute turns that into REFRESH_LIST or ERROR.
	 */
	class AsyncRefresh extends AsyncTask {
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		/**
		 * Runs on the main thread, so it can show pdg directly.
		 */
		@Override
		protected void onPreExecute() {
			if (pdg != null)
				pdg.show();
		}

		@Override
		protected synchronized void onPostExecute(Object result) { 
			Log.i(TAG, "OnPostExecute=" + ((Integer) result).toString());
			// The message is only queued, so the dismiss below runs first; on failure the ERROR
			// case then shows pdg again with the error text.
			if (((Integer) result).intValue() == 0)  
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget(); 
			else
				handler.sendEmptyMessage(ERROR);
			if (pdg != null)
				pdg.dismiss();
		}

		@Override
		protected synchronized Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			int res = 0;
			try {
				// Written here and read in onPostExecute; AsyncTask makes the value written in the
				// background visible there.
				entries = getList(strURL);
			} catch (Exception e) {
				e.printStackTrace();
				res = -1;
			}
			return res;
		}

	}

	/**
	 * Message codes for handler; they must stay distinct, since equal values would be duplicate
	 * case labels in handleMessage and would not compile.
	 */
	public static final int ERROR = 1235;
	public static final int DOWNLOAD_FINSHED = 1236;
	public static final int SHOW_DIALOGPROGRESS = 1232;

	public static final int HIDE_DIALOGPROGRESS = 1233;
	public static final int BEGIN_DOWNLOAD = 1238;
	public static final int UPDATE_PROGRESS = 1234;
	public static final int REFRESH_LIST = 1231;
	public static final int CHANGE_STREAMING_TEXT = 1237;
	/**
	 * Ad unit id passed to the AdView built in initView.
	 */
	private static final String MAIN_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
}
