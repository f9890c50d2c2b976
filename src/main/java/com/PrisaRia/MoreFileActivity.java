/*
 * Browses a remote ringtone catalogue one directory at a time. Each instance downloads index1.xml
 * under its directory URL, parses it line by line into RingInfo entries and lists them. Folders
 * open a new instance of this activity for the subfolder, and files can be streamed as a preview
 * or downloaded to external storage. Background work runs on AsyncTasks and plain threads, and
 * every UI change is posted to the shared handler as a message code counted up from REFRESH_LIST.
 * The list field is changed only on the main thread; background code builds a fresh list and hands
 * it over in a REFRESH_LIST message. bInDownload is shared by the download polling thread, onStop
 * and the back key.
 */
package com.PrisaRia;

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
	 * Used when no cur_url_dir extra is given; it ends with '/' because child URLs are built by
	 * appending names directly.
	 */
	public static final String URL_ROOT = "http://www.ringtone-host.example/ringtone_lib/";
	private AsyncRefresh refreshTask = null;
	private String strURLPath;
	private MediaPlayer previewPlayer;
	/**
	 * onCreate already starts a refresh, so the first onResume skips it and only later resumes
	 * reload the folder.
	 */
	private boolean bFirst = true;
	/**
	 * Volatile because the main thread clears it (onStop, back key) while the polling thread in
	 * downTask reads it.
	 */
	private volatile boolean bInDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);

		// Without a network only the alert is shown: listView, adapter and the dialogs stay null,
		// which is why onResume checks listView before refreshing.
		boolean bNetAlive = NetworkUtil.isNetworkAvailable(getApplicationContext());
		if (!bNetAlive) {
			DialogUtil.showFinalAlert(MoreFileActivity.this, R.drawable.ic_launcher, getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		} else {
			// 包含当前目录
			strURLPath = getIntent().getStringExtra("cur_url_dir");
			if (null == strURLPath)
				strURLPath = URL_ROOT;
			// initView must run first, because AsyncRefresh shows pdg and the handler uses adapter
			// and listView.
			initView();
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
	}

	private void initData() throws IOException {
		getList(strURLPath); // 获取list
	}

	private void initView() {
		pdg = new ProgressDialog(MoreFileActivity.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);

		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// position indexes list directly; this stays in step with the adapter because list
				// is only replaced on the main thread in REFRESH_LIST.
				RingInfo ringinfo = list.get(position);
				if (ringinfo.getType() == RingInfo.TYPE_FILE)
					return;
				// For example ".../ringtone_lib/" plus folder "Pop" gives ".../ringtone_lib/Pop/";
				// the trailing separator lets getList append index1.xml in the child activity.
				String strUrl = strURLPath + ringinfo.getTitle() + File.separatorChar;
				Intent intent = new Intent(MoreFileActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}

		});

		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// The stop button only stops and resets the player, keeping it for reuse by the next audit
		// call.
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (previewPlayer != null) {
					previewPlayer.stop();
					previewPlayer.reset();
				}
			}
		});

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private int getSize() {
		return null != list ? list.size() : 0;
	}

	private RingInfo getElement(int pos) {
		// Out-of-range positions give null instead of throwing, and getView then leaves the row
		// unbound.
		return (null != list && pos > -1 && pos < list.size()) ? list.get(pos) : null;
	}

	/**
	 * Returns null on any failure (malformed URL, no connection within 10 seconds, or an error
	 * status that makes getInputStream throw); getList turns null into an IOException.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream isr = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10000/* 毫秒 */);
			// Reading the response code sends the request, so connection failures are raised
			// inside this try block.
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

	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();

	/**
	 * Expects one entry per line. Lines containing <FileSum> become folders and all others are
	 * tried as files; lines the pattern does not match, such as XML headers, are skipped. A
	 * non-numeric size, sum or duration throws NumberFormatException, which reaches AsyncRefresh
	 * and is reported as ERROR.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) throws IOException {
		ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
		InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
		try {
			if (null != isr) {
				BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if (null != br) {
					String strLine = null;
					while (null != (strLine = br.readLine())) {
						// 含<FileSum>的行是目录，其余是铃声文件
						if(strLine.contains("<FileSum>")) {
							// For "<name>Pop</name><Type>x</Type><FileSum>12</FileSum>" group 1 is
							// "Pop" and group 3 is "12"; the Type group is captured but the type
							// comes from the <FileSum> test.
							Matcher mc = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if(null != mc && mc.find()) {
								RingInfo item = new RingInfo();
								if(3 == mc.groupCount()) {
									item.setTitle(mc.group(1));
									item.setType(RingInfo.TYPE_FOLDER);
									item.setSum(Integer.parseInt(mc.group(3)));
								
									entries.add(item);
									
									Log.i(TAG, "name="+mc.group(1)+", sum="+mc.group(3));
								}
							}
						} else {
							// For
							// "<name>a.mp3</name><Type>x</Type><FileSize>20480</FileSize><Duration>30</Duration>"
							// the title is "a.mp3", the size 20480 and the time 30.
							Matcher mc = Definition.RegMatchSplit(strLine,
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if(null != mc && mc.find()) {
								RingInfo item = new RingInfo();
								if(4 == mc.groupCount()) {
									item.setTitle(mc.group(1));
									item.setType(RingInfo.TYPE_FILE);
									item.setSize(Long.parseLong(mc.group(3)));
									item.setTime(Integer.parseInt(mc.group(4)));
								
									entries.add(item);
									Log.i(TAG, "name="+mc.group(1)+", size="+mc.group(3)+", time="+mc.group(4));
								}
							}
						}
					}
					br.close();
				}
			} else {
				// The index URL becomes the exception message so the failure is traceable in the
				// log printed by AsyncRefresh.
				throw new IOException(strPathURL + "index1.xml");
			}
		} finally {
			// Closing in finally also releases the connection stream when parsing throws part way.
			if (null != isr)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return entries;
	}

	@Override
	protected void onResume() {
		if (bFirst)
			bFirst = false;
		else if (listView != null) {
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
		super.onResume();
	}

	/**
	 * Shows the streaming dialog titled with the last path segment (".../Pop/a.mp3" gives
	 * "a.mp3"), then prepares and starts the player on a new thread because prepare() blocks until
	 * the stream is ready. onPrepared posts CHANGE_STREAMING_TEXT so the dialog text changes on
	 * the main thread, and a failure posts ERROR.
	 */
	public void audit(final String strURL, final Context c) {
		// Null only when initView has not run; the dialog is then built from the given context.
		if (mStreamingProgressDlg == null) {
			mStreamingProgressDlg = new ProgressDialog(c);
			mStreamingProgressDlg.setMessage(c.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(c.getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (previewPlayer != null) {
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
			public void run() {
				try {
					if (previewPlayer == null)
						previewPlayer = new MediaPlayer();

					// reset puts a reused player back into the idle state, which setDataSource
					// requires.
					previewPlayer.reset();
					previewPlayer.setDataSource(strURL);
					previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							try {
								mStreamingProgressDlg.dismiss();
								// Resetting on completion leaves the player ready for the next
								// preview.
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

	@Override
	protected void onStop() {
		// Clearing the flag makes the polling thread call stopRun and leave its loop.
		bInDownload = false;
		if (previewPlayer != null) {
			if (previewPlayer.isPlaying())
				previewPlayer.stop();
			// Released and nulled so the next audit builds a fresh player.
			previewPlayer.release();
			previewPlayer = null;
		}
		// A cancelled AsyncTask skips onPostExecute, so no REFRESH_LIST or ERROR is posted for it.
		if (null != refreshTask && !refreshTask.isCancelled())
			refreshTask.cancel(true);

		super.onStop();
	}

	/**
	 * Broadcasts a media-scanner request so the saved file is indexed by the device's media
	 * library.
	 */
	public void fileScan(final String file) {
		Uri data = Uri.parse("file://" + file);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. With dir
	 * "/sd/r/download", a title "../a.mp3" resolves to "/sd/r/a.mp3" and fails; the appended
	 * separator keeps "/sd/r/download2/a.mp3" from passing as a prefix match. Returns false when a
	 * path cannot be resolved.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the activity's list through getSize and getElement, so notifyDataSetChanged after
	 * REFRESH_LIST is all it needs.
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

				// New rows store their ViewHolder in the tag; recycled rows fetch it back instead
				// of looking the views up again.
				if (convertView == null) {

					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				// 目前没有缩略图
				RingInfo ringinfo = getElement(position);
				if (null != ringinfo) {
					if (ringinfo.getType() == RingInfo.TYPE_FILE) {
						holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
					}
					holder.tv_title.setText(ringinfo.getTitle());
					holder.tv_time.setText(getString(R.string.item_times)+ringinfo.getTime()+"s");
					holder.tv_filesize.setText(getString(R.string.item_length)+ringinfo.getSize());

					// Listeners are set on every bind so a recycled row's buttons act on its
					// current position, and they read list at click time.
					holder.btn_preview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RingInfo ri = list.get(position);
							String strURL = strURLPath + ri.getTitle();
							audit(strURL, MoreFileActivity.this);
						}
					});

					holder.btn_download.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							downTask down = new downTask();
							String strnameOnly = list.get(position).getTitle();
							Object[] arrObjects = new Object[3];
							arrObjects[0] = strURLPath + strnameOnly; // srcURL
							// 目标绝路径
							StringBuilder sbRoot = new StringBuilder();
							// sbRoot is external storage / RINGWALL_ROOT_DIRECTORY / package name
							// /, shared by the download and temp paths.
							sbRoot.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator)
									.append(getPackageName()).append(File.separator);
							StringBuilder sbDownload = new StringBuilder();
							sbDownload.append(sbRoot).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator).append(strnameOnly);
							File fDest = new File(sbDownload.toString());
							// The name check runs before any directory is created, so a title
							// resolving outside the download folder creates nothing.
							if (!isInsideDir(new File(sbRoot.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY), fDest)) {
								Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show();
								return;
							}
							if (!fDest.getParentFile().exists()) // 父目录要存在
								fDest.getParentFile().mkdirs();

							arrObjects[1] = sbDownload.toString(); // 目标
							// An existing file only raises a toast; otherwise the task gets
							// [source URL, destination path, temp directory].
							if (fDest.exists()) {
								Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
							} else {
								StringBuilder sbTemp = new StringBuilder();
								sbTemp.append(sbRoot).append(Definition.RINGWALL_TEMP).append(File.separator);
								File ftmpdir = new File(sbTemp.toString());
								if (!ftmpdir.exists()) { // 父目录要存在
									ftmpdir.mkdirs();
								}
								arrObjects[2] = sbTemp.toString();
								down.execute(arrObjects);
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

	private ProgressDialog pdg;
	private ListView listView;
	/**
	 * Codes run consecutively from 1231 and are dispatched in handler's switch.
	 */
	public static final int REFRESH_LIST = 1231; // 刷新列表
	public static final int SHOW_DIALOGPROGRESS = REFRESH_LIST + 1; // 显示进度条
	public static final int HIDE_DIALOGPROGRESS = REFRESH_LIST + 2; // 隐藏进度条
	public static final int UPDATE_PROGRESS = REFRESH_LIST + 3; // 更新进度条%
	public static final int ERROR = REFRESH_LIST + 4; // 出现错误
	public static final int DOWNLOAD_FINSHED = REFRESH_LIST + 5;
	public static final int CHANGE_STREAMING_TEXT = REFRESH_LIST + 6;
	public static final int BEGIN_DOWNLOAD = REFRESH_LIST + 7;
	private ProgressDialog mStreamingProgressDlg;
	private FileAdapter adapter;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there even
	 * when threads post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				if (listView != null) {
				// The list is refilled in place, so the adapter keeps referring to the same
				// object.
				list.clear();
				list.addAll((ArrayList<RingInfo>) msg.obj);
				listView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				}
				break;
			case SHOW_DIALOGPROGRESS:
				pdg.show();
				break;
			case HIDE_DIALOGPROGRESS:
				pdg.dismiss();
				break;
			case UPDATE_PROGRESS:
				// The message is the bare percent, e.g. "45".
				pdg.setMessage(((Integer) msg.obj).toString());
				pdg.show();
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			case CHANGE_STREAMING_TEXT:
				mStreamingProgressDlg.setMessage((String) msg.obj);
				break;
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			// Asks the media scanner to scan the whole download directory, then hides the progress
			// dialog.
			case DOWNLOAD_FINSHED:
				StringBuilder sb = new StringBuilder();
				sb.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator)
						.append(getPackageName()).append(File.separator).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator);
				Intent intentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File dirR = new File(sb.toString());
				intentBroadcast.setData(Uri.fromFile(dirR));
				sendBroadcast(intentBroadcast);
				pdg.dismiss();
				break;
			default:
				break;
			}
		}
	};

	class ViewHolder {
		TextView tv_title;
		TextView tv_filesize;
		TextView tv_time;
		ImageView iv_ico; // 缩略图
		Button btn_preview;
		Button btn_download;
	}

	/**
	 * doInBackground only starts the transfer and a polling thread, then returns, so onPostExecute
	 * (and DOWNLOAD_FINSHED) runs right after start; the polling thread later posts
	 * HIDE_DIALOGPROGRESS or ERROR when the transfer ends.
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
		 * Not AsyncTask's varargs onProgressUpdate; the polling thread calls it directly, so it
		 * forwards the percent through handler.
		 */
		protected void onProgressUpdate(int progress) {
			Log.i(TAG, "progress=" + progress);
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			msg.obj = progress;
			handler.sendMessage(msg);
		}

		@Override
		protected synchronized Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			final String strDest = (String) params[1];
			String strTemp = (String) params[2];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, // URL
					strDest,
					strTemp);
			multiDownload.start();

			Thread tdDownload = new Thread() {
				public void run() {
					bInDownload = true;
					// Every 200 ms the percent is reported until it reaches 100, the download
					// stops being alive, or bInDownload is cleared, which stops the download.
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
					// 下载完成;
					fileScan(strDest);
					// ERROR is sent only if the flag is still set and under 100%, e.g. a transfer
					// that died at 60%; a back-key or onStop stop sends HIDE_DIALOGPROGRESS.
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}
			};
			tdDownload.start();
			return true;
		}
	}

	/**
	 * doInBackground returns 0 on success and -1 on any exception; onPostExecute turns that into
	 * REFRESH_LIST or ERROR.
	 */
	class AsyncRefresh extends AsyncTask { // 刷新列表
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		@Override
		protected void onPreExecute() {
			if (null != pdg)
				pdg.show();
		}

		@Override
		protected synchronized void onPostExecute(Object result) {
			Log.i(TAG, "OnPostExecute=" + result.toString());
			// entries was set by doInBackground before it returned, and onPostExecute runs
			// afterwards on the main thread.
			if (0 == (Integer) result)
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
			else
				handler.sendEmptyMessage(ERROR);

			if (null != pdg)
				pdg.dismiss();
		}

		@Override
		protected synchronized Object doInBackground(Object... params) {
			int ret = 0;
			String strURL = (String) params[0];
			try {
				entries = getList(strURL);
			} catch (Exception e) {
				e.printStackTrace();
				ret = -1;
			}
			return ret;
		}

	}

	/**
	 * Back stops a running download; if pdg is showing, the key only dismisses it and is consumed,
	 * so the activity stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** 按下返回键时停止下载，进度框显示时只关闭进度框 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bInDownload = false;
			if (null != pdg && pdg.isShowing()) {
				pdg.dismiss();
				return true;
			}
			super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}
}
