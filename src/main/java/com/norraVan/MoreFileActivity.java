/*
 * Browses a remote ringtone folder and lets the user open subfolders, stream a preview or download
 * a file. AsyncRefresh fetches the folder's index1.xml off the main thread, and getList turns each
 * line into a RingInfo. The main-thread handler then swaps those entries into list, which
 * FileAdapter shows. A folder row starts a new instance of the activity with the child URL in
 * "cur_url_dir". Preview and download run on worker threads and report back through the handler's
 * message codes. The volatile bInDownload flag is cleared by Back and onStop, which tells the
 * download watcher to stop.
 */
package com.norraVan;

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
	/**
	 * Lets onResume skip its refresh the first time, because onCreate has just started one.
	 */
	private boolean bFirst = true;
	/**
	 * Message codes for handler. Worker threads post these so that dialogs and the list are
	 * changed on the main thread.
	 */
	public final static int REFRESH_LIST = 1231;
	public final static int SHOW_DIALOGPROGRESS = 1232;
	public final static int HIDE_DIALOGPROGRESS = 1233;
	public final static int UPDATE_PROGRESS = 1234;
	public final static int ERROR = 1235;
	public final static int DOWNLOAD_FINSHED = 1236;
	public final static int CHANGE_STREAMING_TEXT = 1237;
	public final static int BEGIN_DOWNLOAD = 1238;
	/**
	 * Default folder when no "cur_url_dir" extra is given. Folder URLs end in '/', because names
	 * and "index1.xml" are appended to them directly.
	 */
	public static final String URL_ROOT ="http://ringtones.example/ringtone_lib/";
	private static final String TAG = "MoreFileActivity";
	/**
	 * Volatile because the main thread writes it (Back, onStop) and the download watcher thread
	 * reads it. Once it is false, the watcher calls stopRun and leaves its loop.
	 */
	private volatile boolean bInDownload = false;
	/**
	 * Rows the adapter shows. Only the REFRESH_LIST case changes it, on the main thread, and click
	 * listeners read it by position.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	private FileAdapter adapter;
	private ListView listView;
	private ProgressDialog pdg;
	/**
	 * URL of the folder this instance shows. It is the prefix for child folder, preview and
	 * download URLs.
	 */
	private String strURLPath;
	/**
	 * Shared by all previews. audit creates it lazily, and onStop releases it and sets it to null.
	 */
	private MediaPlayer previewPlayer ;
	private ProgressDialog mStreamingProgressDlg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);		
		// Returns before initView, so pdg, listView and adapter stay null and no refresh is
		// started here; onResume starts none either, as listView is null.
		if(!NetworkUtil.isNetworkAvailable(this.getApplicationContext())){
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, 
					getString(R.string.alert_tip_title), 
					getString(R.string.no_network_msg),
					getString(R.string.alert_ok_button));
			return;
		}
		// Set by the folder row click below. Without it the activity opens URL_ROOT.
		strURLPath = getIntent().getStringExtra("cur_url_dir");
		if (null==strURLPath) {
			strURLPath=MoreFileActivity.URL_ROOT;
		}
		initView();		
		// Kept in a field so that onStop can cancel it.
		this.refreshTask = new AsyncRefresh();
		this.refreshTask.execute(strURLPath);		
	}
	
	private void initData() throws IOException{
		getList(strURLPath);
	}
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to that
	 * thread's looper and every case below runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_DIALOGPROGRESS:// 隐藏等待对话框
				pdg.dismiss();
				break;
			case SHOW_DIALOGPROGRESS:// 显示等待对话框
				pdg.show();
				break;
			case UPDATE_PROGRESS:// 更新进度条
				// Shows the bare percentage as the message, for example 42 becomes "42".
				pdg.setMessage(((Integer) msg.obj).toString());
				pdg.show();
				break;
			case REFRESH_LIST:// 更新列表
				// The entries getList read on a background thread replace the list here, on the
				// main thread.
				if (listView != null) {
					list.clear();
					list.addAll((ArrayList<RingInfo>) msg.obj);
					listView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			case DOWNLOAD_FINSHED:
				// Sent by downTask.onPostExecute, which runs as soon as doInBackground has started
				// the watcher thread. The download may still be running at this point, and later
				// UPDATE_PROGRESS messages show pdg again.
				String strPathRoot = Environment.getExternalStorageDirectory()
						+ File.separator
						+ Definition.RINGWALL_ROOT_DIRECTORY + File.separator
						+ MoreFileActivity.this.getPackageName()
						+ File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;
				Intent intent_scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent_scan.setData(Uri.fromFile(new File(strPathRoot)));  
				sendBroadcast(intent_scan);  
					
				pdg.dismiss();
				break;
			case CHANGE_STREAMING_TEXT:
				mStreamingProgressDlg.setMessage((String)msg.obj);
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			}
		}// end handleMessage
	};// end handler

	/**
	 * Builds the shared progress dialog, the list with its adapter, the preview dialog and the ad
	 * banner. It runs before the first refresh, so AsyncRefresh finds pdg already set.
	 */
	private void initView() {
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				// A folder row opens a new instance of this activity for the URL parent + title +
				// '/'. A ringtone row opens nothing.
				RingInfo info = list.get(position);
				if(info.getType() == RingInfo.TYPE_FILE){
					return;
				}
				// For example, a folder "Pop" under "<folder>/" opens "<folder>/Pop/". On Android,
				// separatorChar is '/'.
				String strUrl = strURLPath+info.getTitle()+File.separatorChar;
				Intent intent = new Intent(MoreFileActivity.this,MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});
		mStreamingProgressDlg=new ProgressDialog(this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stop halts and resets the player but keeps it, so audit can reuse it.
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop) ,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(null!=previewPlayer){
					previewPlayer.stop();
					previewPlayer.reset();
				}
			}
		});
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Reads list through getSize and getElement. Rows are recycled, and each row keeps its child
	 * views in a ViewHolder tag.
	 */
	class FileAdapter extends BaseAdapter {
		private Context context;
		public FileAdapter(Context c) {
			context = c;
		}
		@Override
		public int getCount() {
			return getSize();
		}
		@Override
		public Object getItem(int position) {
			return getElement(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder;
			try {
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) context.
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					holder = new ViewHolder();
					v = inflater.inflate(R.layout.net_file_item, null);				
					holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
					holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
					holder.tv_filesize = (TextView) v.findViewById(R.id.tv_filesize);
					holder.iv_ico = (ImageView) v.findViewById(R.id.iv);
					holder.btn_preview = (Button) v.findViewById(R.id.btn_preview);
					holder.btn_download = (Button) v.findViewById(R.id.btn_download);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				RingInfo info = getElement(position);
				if (null != info) {
					// Only file rows set the icon background here.
					if(info.getType() == RingInfo.TYPE_FILE){
						holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
					}
					holder.tv_title.setText(info.getTitle());
					// Duration is shown in seconds with an "s" suffix, for example 30 shows as
					// "...30s".
					holder.tv_time.setText(getString(R.string.item_times)+ info.getTime()+"s");
					holder.tv_filesize.setText(getString(R.string.item_length)+ info.getSize());
					// Listeners are set again on every bind, so a recycled row acts on its current
					// position. They read list at click time.
					holder.btn_preview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									RingInfo info = list.get(position);
									String strURL = strURLPath+ info.getTitle();
									audit(strURL,MoreFileActivity.this);									
								}
							});
					holder.btn_download.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Builds three paths for downTask: [0] the source URL, [1]
									// <external storage>/<root dir>/<package>/<download
									// dir>/<title>, and [2] the temp folder <external
									// storage>/<root dir>/<package>/<temp dir>/.
									downTask task = new downTask();
									Object[] arrPath = new Object[3];
									String strnameOnly = list.get(position).getTitle();
									arrPath[0] = strURLPath+ strnameOnly;
									StringBuilder sbRoot = new StringBuilder();
									sbRoot.append(Environment.getExternalStorageDirectory());
									sbRoot.append(File.separator);
									sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
									sbRoot.append(File.separator);
									sbRoot.append(MoreFileActivity.this.getPackageName());
									sbRoot.append(File.separator);
									StringBuilder sbDownload = new StringBuilder();
									sbDownload.append(sbRoot);
									sbDownload.append(Definition.RINGWALL_DOWNLOAD_DIRECTORY);
									sbDownload.append(File.separator);
									sbDownload.append(strnameOnly);
									File fDest = new File(sbDownload.toString());
									// The title comes from the server. The canonical check refuses
									// any target outside the download folder; for example, a title
									// "../x" resolves to the package folder and is rejected.
									if (!isInsideFolder(new File(sbRoot.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY), fDest)) {
										return;
									}
									if (!fDest.getParentFile().exists()) {
										fDest.getParentFile().mkdirs();
									}
									arrPath[1] = sbDownload.toString();
									// An existing file only shows a toast and starts no task, so a
									// name is downloaded at most once while its file exists.
									if (fDest.exists()) {
										Toast.makeText(context,
												R.string.tip_file_existed,
												Toast.LENGTH_LONG).show();
									} else {
										StringBuilder sbTemp = new StringBuilder();
										sbTemp.append(sbRoot);
										sbTemp.append(Definition.RINGWALL_TEMP);
										sbTemp.append(File.separator);
										File fTemp = new File(sbTemp.toString());
										if (!fTemp.exists()) {
											fTemp.mkdirs();
										}
										arrPath[2] = sbTemp.toString();
										task.execute(arrPath);
									}
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	private int getSize() {
		return null != list ? list.size() : 0;
	}

	/**
	 * The separator is appended so that, for example, "/a/download" does not match
	 * "/a/downloads/x". An IOException from canonicalizing returns false, which refuses the
	 * download.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null for an out-of-range position, and getView then leaves the row unbound.
	 */
	private RingInfo getElement(int pos) {
		if (list != null && pos > -1 && pos < list.size()) {
			return list.get(pos);
		}
		return null;
	}

	/**
	 * Returns the response body, or null on any failure. The connect timeout is 10 seconds.
	 * getResponseCode sends the request, and for error statuses HttpURLConnection's getInputStream
	 * throws, which also ends in null.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream isr = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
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

	/**
	 * Returns the folder's entries. A failed fetch throws, so the refresh reports it as an error.
	 * Each line is parsed on its own.
	 * Lines containing <FileSum> become folders (type 0). Other lines need FileSize and Duration
	 * and become files (type 1). A line matching neither pattern is skipped.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) throws IOException {
		ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
		// Each entry must be on a single line. For example, a line with
		// "<name>a.mp3<...<Type>1<...<FileSize>1024<...<Duration>30<" gives title "a.mp3", size
		// 1024 and time 30. The type is chosen by which pattern matched, not by the Type value.
		String strURL = strPathURL + "index1.xml";
		InputStream isr = readXMLFromInternet(strURL);
		if (isr != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if (null != br) {
					String strLine = "";
					while ((strLine = br.readLine()) != null) {						
						Matcher match = null;
						if(strLine.contains("<FileSum>")){
							match = Definition.RegMatchSplit(strLine,"" +
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if(null!=match && match.find()){
								RingInfo info = new RingInfo();
								if (3 == match.groupCount()) {
									info.setTitle(match.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									// A non-numeric value throws here. That ends parsing, and
									// AsyncRefresh reports the exception as an error.
									info.setSum(Integer.parseInt(match.group(3)));
									entries.add(info);
									Log.i(TAG, "name=" + match.group(1)+", sum="+match.group(3));
								}
							}
						}else{
							match = Definition.RegMatchSplit(strLine,"" +
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if(null!=match && match.find()){
								RingInfo info = new RingInfo();
								if (4 == match.groupCount()) {
									info.setTitle(match.group(1));
									info.setType(RingInfo.TYPE_FILE);
									// As with FileSum, a non-numeric size or duration throws and
									// ends the whole parse.
									info.setSize(Long.parseLong(match.group(3)));
									info.setTime(Integer.parseInt(match.group(4)));
									entries.add(info);
									Log.i(TAG, "name=" + match.group(1)+", size="+match.group(3)+", time="+match.group(4));
								}
							}
						}
					}
					// The finally block closes the stream also when parsing throws.
					br.close();
				}
			} finally {
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// The URL becomes the exception message, and AsyncRefresh turns it into result -1.
			throw new IOException(strURL);
		}
		return entries;
	}

	class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
		Button btn_preview;
		Button btn_download;
	}
	
	/**
	 * doInBackground only starts the downloader and a watcher thread, then returns at once, so
	 * onPostExecute runs while the download goes on.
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
		 * A plain method with an int parameter, not AsyncTask's varargs callback. The watcher
		 * thread calls it directly, and it posts UPDATE_PROGRESS to handler.
		 */
		protected void onProgressUpdate(final int percent) {
			Log.i(TAG, "progress=" + percent);
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			msg.obj = percent;
			handler.sendMessage(msg);
		}
		@Override
		protected synchronized Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			final String strDest = (String) params[1];
			String strTemp = (String) params[2];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, strDest, strTemp);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					bInDownload = true;
					// Every 200 ms it posts the percentage. The loop ends at 100, when the
					// downloader is no longer alive, or when bInDownload is cleared.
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
					// Traced cases: done at 100 posts HIDE_DIALOGPROGRESS; stopped by Back or
					// onStop posts HIDE_DIALOGPROGRESS; the downloader ending at 60 with the flag
					// still set posts ERROR.
					fileScan(strDest);
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}
			});
			tdDownload.start();
			return true;
		}
	}
	/**
	 * Streams strURL in previewPlayer on a new thread, because prepare() on a network source
	 * blocks. The dialog is titled with the last path segment, for example ".../Pop/a.mp3" gives
	 * "a.mp3".
	 */
	public void audit(final String strURL,final Context c) {		
		if(mStreamingProgressDlg == null){
			mStreamingProgressDlg = new ProgressDialog(c);
			mStreamingProgressDlg.setMessage(c.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(c.getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(null!=previewPlayer){
						previewPlayer.stop();
						previewPlayer.reset();
					}
				}
			});
		}
		String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
		mStreamingProgressDlg.setTitle(strFileName);
		mStreamingProgressDlg.setMessage(c.getString(R.string.mStreaming_message));
		mStreamingProgressDlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The player is reused between previews. It is reset so setDataSource can be
					// called again, also while a preview closed with Back still plays.
					if(previewPlayer == null){
						previewPlayer = new MediaPlayer();
					}
					previewPlayer.reset();
					previewPlayer.setDataSource(strURL);
					previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							try{
								// Errors here are ignored, for example if onStop has already
								// released the player.
								mStreamingProgressDlg.dismiss();
								previewPlayer.reset();
							}catch(Exception e){}		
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
					// The preview dialog closes, and ERROR shows msg_error in pdg.
					mStreamingProgressDlg.dismiss();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();		
	}

	@Override
	protected void onResume() {
		// Later resumes, for example coming back from a subfolder or from the background, reload
		// the list.
		if(bFirst){
			bFirst = false;
		}else if(listView != null){
			this.refreshTask = new AsyncRefresh();
			this.refreshTask.execute(strURLPath);
		}
		super.onResume();
	}
	@Override
	protected void onStop() {
		// The download watcher stops the downloader at its next poll. The player is released so
		// that audit makes a new one, and a refresh in progress is cancelled.
		bInDownload = false;
		if(null!=previewPlayer){
			if(previewPlayer.isPlaying())
			previewPlayer.stop();
			previewPlayer.release();
			previewPlayer=null;
		}
		if(null!=refreshTask && !refreshTask.isCancelled()){
			refreshTask.cancel(true);
		}
		super.onStop();
	}	
	public void fileScan(String file) {
		Uri data = Uri.parse("file://" + file);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}
	private AsyncRefresh refreshTask = null;
	/**
	 * doInBackground returns 0 when getList succeeded and -1 when it threw. If the task is
	 * cancelled, onPostExecute is not called, so no list update or error is posted.
	 */
	class AsyncRefresh extends AsyncTask {
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		@Override
		protected void onPreExecute() {
			if (null != pdg) {
				pdg.show();
			}
		}
		@Override
		protected synchronized void onPostExecute(Object result) {
			Log.i(TAG,"OnPostExecute="+((Integer)result).toString());
			if (0 == ((Integer) result).intValue()) {
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
			} else {
				handler.sendEmptyMessage(ERROR);
			}
			if (null != pdg) {
				pdg.dismiss();
			}
		}
		@Override
		protected synchronized Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			int res =0;
			try{
				entries = getList(strURL);
			}catch(Exception e){
				e.printStackTrace();
				res =-1;
			}
			return res;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听back键，控制后台下载
		// Back always clears bInDownload. If pdg is showing, Back only closes it and consumes the
		// key; otherwise the key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bInDownload = false;
			if (pdg != null && pdg.isShowing()) {
				pdg.dismiss();
				return true;
			}else
				super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
