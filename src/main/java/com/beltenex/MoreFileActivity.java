/*
 * Shows one folder of a remote ringtone library as a list. It fetches the folder's index1.xml on
 * an AsyncRefresh worker and parses each line into a RingInfo entry: a folder with a file count,
 * or a file with a size and duration. The entries go to the main-thread handler, which swaps them
 * into the adapter's list. Tapping a folder row opens another instance of this activity for the
 * subfolder URL. File rows can stream a preview through a MediaPlayer on a worker thread, or
 * download into external storage while a second thread polls progress. Worker threads reach the UI
 * only through handler messages, and pdg is the dialog shared by refresh, download and error
 * states.
 */
package com.beltenex;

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
	 * Lets the first onResume skip its refresh, because onCreate has already started one.
	 */
	private boolean bFirst = true;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Set by the download poll thread and cleared on the main thread by the back key and onStop.
	 * Volatile so the poll loop sees the clear and stops the downloader.
	 */
	private volatile boolean bInDownload = false;
	/**
	 * Shared by the preview worker thread, the stop buttons and onStop, which releases the player
	 * and nulls it so the next preview builds a new one.
	 */
	private MediaPlayer previewPlayer;
	private ProgressDialog pdg;
	private ListView listView;
	private FileAdapter adapter;
	/**
	 * Folder URL that always ends in a separator, because child names and "index1.xml" are
	 * appended to it directly.
	 */
	private String strURLPath;
	/**
	 * Message codes that the handler below switches on. The handler shows UPDATE_PROGRESS as the
	 * bare number, so 42 appears as "42".
	 */
	public static final int SHOW_DIALOGPROGRESS = 1232;
	public static final int HIDE_DIALOGPROGRESS = 1233;
	public static final int REFRESH_LIST = 1231;
	public static final int ERROR = 1235;
	public static final int DOWNLOAD_FINSHED = 1236;
	public static final int UPDATE_PROGRESS = 1234;
	public static final int BEGIN_DOWNLOAD = 1238;
	public static final int CHANGE_STREAMING_TEXT = 1237;

	public static final String URL_ROOT = "http://www.ringlib.example/ringtone_lib/";
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, so every case below
	 * runs on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				// The entries getList read on the worker thread replace the list here, on the
				// main thread, so getCount and getView see it change only as it is notified.
				if (listView != null) {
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
			case DOWNLOAD_FINSHED:
				// Rebuilds the same download folder path that the download click builds and asks
				// the media scanner to scan the folder.
				String strTargetFolder = new StringBuilder()
						.append(Environment.getExternalStorageDirectory())
						.append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY)
						.append(File.separator).append(getPackageName())
						.append(File.separator).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY)
						.append(File.separator).toString();

				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// downTask sends this when doInBackground returns, which is right after the poll
				// thread starts. The poll thread's own HIDE or ERROR message comes later.
				intent.setData(Uri.fromFile(new File(strTargetFolder)));
				sendBroadcast(intent);
				pdg.dismiss();
				break;
			case UPDATE_PROGRESS:
				pdg.setMessage(((Integer) msg.obj).toString());
				pdg.show();
				break;
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			case CHANGE_STREAMING_TEXT:
				// Sent from onPrepared once streaming starts, replacing the "streaming" text with
				// the playing text.
				mStreamingProgressDlg.setMessage((String) msg.obj);
				break;
			}
		}
	};
	private AsyncRefresh refreshTask = null;

	/**
	 * With no network this only shows an alert. initView and the refresh never run, so listView
	 * stays null and onResume never refreshes either.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.net_folder);
		// 判断网络可用
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title), getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		}
		else {
			// The parent instance puts the subfolder URL here. The root URL is the default when
			// the extra is missing.
			strURLPath = getIntent().getStringExtra("cur_url_dir");
			if (null == strURLPath) {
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

	// 初始化布局
	private void initView() {
		// 初始化进度
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);

		// 初始化列表
		listView = (ListView) findViewById(R.id.fold_list);
		// 准备适配器
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		// 添加监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				RingInfo info = list.get(position);
				if (info.getType() == RingInfo.TYPE_FILE) {
					return;
				}

				String strUrl = strURLPath + info.getTitle()
						+ File.separatorChar;

				// 启动下一个文件夹
				Intent intent = new Intent(MoreFileActivity.this,
						MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});
		// Built here so that audit's null check normally finds it ready. Stop halts and resets the
		// player but keeps it for the next preview.
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				if (previewPlayer != null) {
					previewPlayer.stop();
					previewPlayer.reset();
				}
			}
		});

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		// 发起广告请求
		adView.loadAd(new AdRequest());
	}

	/**
	 * Returns 0 when the list is null.
	 */
	private int getSize() {
		return list != null ? list.size() : 0;
	}

	/**
	 * Returns null instead of throwing for positions outside the list, such as -1 or size().
	 */
	private RingInfo getElement(int pos) {
		return list != null && pos > -1 && pos < list.size() ? list.get(pos)
				: null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a title like "../x" lands outside the
	 * folder and gives false. The trailing separator keeps a sibling such as "download2" from
	 * matching the prefix "download". An IOException also gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String strBase = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null on any failure, including a bad URL, a timeout or an error response whose
	 * getInputStream throws.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream isr = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setConnectTimeout(10000);
			// Asking for the response code sends the request before the stream is taken. Only the
			// connect timeout is set. Any failure returns null, and getList then throws, so the
			// refresh reports it as an error.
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
	 * Parses line by line, so each entry must sit on one line of the index. A line containing
	 * <FileSum> is read as a folder, and any other line is tried as a file. A line that matches
	 * neither pattern is skipped. The captured Type value is never used: the branch that matched
	 * sets the type.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) throws IOException {
		// The entries go into a list of their own. REFRESH_LIST shows them.
		ArrayList<RingInfo> entries = new ArrayList<RingInfo>();

		// For example, ".../Pop/" becomes ".../Pop/index1.xml".
		String strIndexFile = strPathURL + "index1.xml";
		InputStream isr = readXMLFromInternet(strIndexFile);

		if (null != isr) {
			// 读取网络流内容
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						isr, "utf-8"));

				if (null != br) {
					String strLine = "";

					while (null != (strLine = br.readLine())) {
						if (strLine.contains("<FileSum>")) {
							Matcher matcher = Definition
									.RegMatchSplit(
											strLine,
											".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");

							if (null != matcher && matcher.find()) {
								RingInfo info = new RingInfo();
								if (3 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									// A non-numeric count throws NumberFormatException. That
									// aborts the whole listing, and AsyncRefresh catches it as a
									// failure.
									info.setSum(Integer.parseInt(matcher
											.group(3)));
									entries.add(info);
									Log.i(TAG, "name=" + matcher.group(1)
											+ ", sum=" + matcher.group(3));
								}
							}
						}
						else {
							Matcher matcherRing = Definition
									.RegMatchSplit(
											strLine,
											".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");

							if (null != matcherRing
									&& matcherRing.find()) {
								RingInfo info = new RingInfo();
								if (4 == matcherRing.groupCount()) {
									info.setTitle(matcherRing.group(1));
									info.setType(RingInfo.TYPE_FILE);
									// The size is a long and the duration an int. A value too
									// large for its type also throws and aborts the listing.
									info.setSize(Long.parseLong(matcherRing
											.group(3)));
									info.setTime(Integer
											.parseInt(matcherRing.group(4)));
									entries.add(info);
									Log.i(TAG, "name=" + matcherRing.group(1)
											+ ", size=" + matcherRing.group(3)
											+ ", time=" + matcherRing.group(4));
								}
							}
						}
					}

					br.close();
				}
			} finally {
				// Closing the raw stream in finally releases the connection even when parsing
				// throws part way.
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// A null stream becomes an IOException whose message is the index URL, which
			// AsyncRefresh turns into an error result.
			throw new IOException(strIndexFile);
		}
		return entries;
	}

	/**
	 * After the first resume, each return to this activity reloads the folder. This includes
	 * coming back from a child folder.
	 */
	protected void onResume() {
		if (bFirst) {
			bFirst = false;
		}
		else if (listView != null) {
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
		
		super.onResume();
	}

	// 试听
	public void audit(final String strURL, final Context c) {
		// A fallback for when initView has not built the dialog yet.
		if (null == mStreamingProgressDlg) {
			mStreamingProgressDlg = new ProgressDialog(c);
			mStreamingProgressDlg.setMessage(c.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(c.getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					if (previewPlayer != null) {
						previewPlayer.stop();
						previewPlayer.reset();
					}
				}
			});
		}
		// The dialog title is the text after the last '/': ".../Pop/bell.mp3" becomes "bell.mp3".
		String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
		mStreamingProgressDlg.setTitle(strFileName);
		mStreamingProgressDlg.setMessage(c.getString(R.string.mStreaming_message));

		mStreamingProgressDlg.show();

		new Thread(new Runnable() {
			public void run() {
				try {
					if (previewPlayer == null) {
						previewPlayer = new MediaPlayer();
					}
					// MediaPlayer accepts setDataSource only in its idle state. reset returns a
					// reused player there from any earlier preview.
					previewPlayer.reset();
					previewPlayer.setDataSource(strURL);

					// When the clip ends, the dialog is dismissed and the player is reset for
					// reuse.
					previewPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(
										MediaPlayer mp) {
									try {
										mStreamingProgressDlg.dismiss();
										previewPlayer.reset();
									} catch (Exception localException) {
									}
								}
							});

					// The callback's message is handed to the handler, so the dialog text changes
					// on the main thread.
					previewPlayer
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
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
				} catch (Exception localException) {
					localException.printStackTrace();
					mStreamingProgressDlg.dismiss();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();
	}

	/**
	 * Clearing bInDownload makes a running poll loop stop its downloader. The player is released
	 * only here.
	 */
	protected void onStop() {
		bInDownload = false;
		
		if (previewPlayer != null) {
			if (previewPlayer.isPlaying()) {
				previewPlayer.stop();
			}
			previewPlayer.release();
			previewPlayer = null;
		}

		// cancel(true) interrupts the refresh worker. AsyncTask then skips onPostExecute, so a
		// cancelled refresh posts neither a list nor an error.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
		}
		
		super.onStop();
	}

	// 文件扫描
	public void fileScan(String file) {
		Uri data = Uri.parse("file://" + file);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击后退按钮
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The back key always stops a running download. If pdg is showing, the press only
			// dismisses it and is consumed, so the activity stays open.
			bInDownload = false;

			if (null != pdg && pdg.isShowing()) {
				pdg.dismiss();
				return true;
			} else {
				super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the activity's list through getSize and getElement, so out-of-range positions bind
	 * nothing.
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

		/**
		 * Inflated rows keep their views in a ViewHolder tag. Recycled rows reuse that holder and
		 * are rebound to the new position.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					holder = new ViewHolder();

					convertView = inflater.inflate(R.layout.net_file_item, null);

					holder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.tv_time = (TextView) convertView
							.findViewById(R.id.tv_time);
					holder.tv_filesize = (TextView) convertView
							.findViewById(R.id.tv_filesize);
					holder.iv_ico = (ImageView) convertView
							.findViewById(R.id.iv);
					holder.btn_preview = (Button) convertView
							.findViewById(R.id.btn_preview);
					holder.btn_download = (Button) convertView
							.findViewById(R.id.btn_download);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final RingInfo info = getElement(position);

				if (null != info) {
					if (info.getType() == RingInfo.TYPE_FILE) {
						holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
					}

					holder.tv_title.setText(info.getTitle());
					// The duration gets an "s" suffix, so 30 shows as the label followed by "30s".
					holder.tv_time.setText(getString(R.string.item_times) + info.getTime() + "s");
					holder.tv_filesize.setText(getString(R.string.item_length) + info.getSize());

					// Listeners are set again on each bind, so they capture the position the row
					// shows now.
					holder.btn_preview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RingInfo info = list.get(position);
							String strURL = strURLPath + info.getTitle();

							audit(strURL, MoreFileActivity.this);

						}
					});
					holder.btn_download
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									downTask task = new downTask();

									String strnameOnly = list.get(position)
											.getTitle();
									String strURL = strURLPath + strnameOnly;
									// The destination is <external
									// storage>/RINGWALL_ROOT_DIRECTORY/<package>/RINGWALL_DOWNLOAD_DIRECTORY/<title>.
									// The temporary folder sits beside it under RINGWALL_TEMP.
									StringBuilder sbRoot = new StringBuilder();
									sbRoot.append(Environment.getExternalStorageDirectory()).append(File.separator);
									sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY)
											.append(File.separator);
									sbRoot.append(getPackageName())
											.append(File.separator);
									StringBuilder sbDownload = new StringBuilder();
									sbDownload.append(sbRoot).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator)
											.append(strnameOnly);
									File fDest = new File(sbDownload.toString());
									File fDownloadDir = new File(sbRoot.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY);

									// The title comes from the server's index. A title that
									// resolves outside the download folder is refused before any
									// directory is created.
									if (!isInsideFolder(fDownloadDir, fDest)) {
										Toast.makeText(context, R.string.msg_error,
												Toast.LENGTH_LONG).show();
										return;
									}

									if (!fDest.getParentFile().exists()) {
										fDest.getParentFile().mkdirs();
									}
									
									String strDest = sbDownload.toString();
									
									// An existing file is never overwritten. The user only gets a
									// toast.
									if (fDest.exists()) {
										Toast.makeText(context, R.string.tip_file_existed,
												Toast.LENGTH_LONG).show();
									}
									else {
										StringBuilder sbTemp = new StringBuilder();
										sbTemp.append(sbRoot).append(Definition.RINGWALL_TEMP).append(File.separator);
										File fTemp = new File(sbTemp.toString());

										if (!fTemp.exists()) {
											fTemp.mkdirs();
										}

										String strTempFile = sbTemp.toString();
										
										// The order of the arguments (URL, destination, temp
										// folder) must match the casts in doInBackground.
										task.execute(strURL, strDest,
												strTempFile);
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

	/**
	 * A raw AsyncTask. Its doInBackground only starts the downloader and a poll thread, and
	 * returns at once.
	 */
	class downTask extends AsyncTask {
		protected void onPreExecute() {
			handler.sendEmptyMessage(BEGIN_DOWNLOAD);
		}

		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(DOWNLOAD_FINSHED);
		}

		/**
		 * This is not AsyncTask's varargs method, so publishProgress never reaches it. The poll
		 * thread calls it directly, and it posts the value to the handler.
		 */
		protected void onProgressUpdate(int percent) {
			Log.i(TAG, "progress=" + percent);
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			msg.obj = percent;
			handler.sendMessage(msg);
		}

		/**
		 * Params: [0] source URL, [1] destination path, [2] temporary folder.
		 */
		protected synchronized Object doInBackground(Object... params) {
			final String strURL = (String) params[0];
			final String strDest = (String) params[1];
			final String strTemp = (String) params[2];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(3,
					strURL, strDest, strTemp);
			multiDownload.start();

			// 显示下载进度
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					bInDownload = true;

					// This polls every 200 ms until the downloader reports 100 or has ended short
					// of it. Clearing bInDownload (from the back key or onStop) stops the download
					// and leaves the loop. The file scan below runs whether the download finished
					// or was aborted; a download that ended short shows the error.
					while (multiDownload.getPercntInt() < 100 && multiDownload.isAlive()) {
						try {
							if (bInDownload) {
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							}
							else {
								multiDownload.stopRun();
								break;
							}
						} catch (InterruptedException e) {
							handler.sendEmptyMessage(ERROR);
						}
					}

					fileScan(strDest);
					// A download still flagged at 60 percent shows ERROR. One stopped by the back
					// key has the flag cleared and only hides the dialog.
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}
			});

			tdDownload.start();
			return true;
		}
	}

	/**
	 * Caches one row's child views so getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
		Button btn_preview;
		Button btn_download;
	}

	/**
	 * Loads the folder on a worker thread. Its result is 0 on success and -1 on any exception.
	 */
	class AsyncRefresh extends AsyncTask {
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		protected void onPreExecute() {
			if (null != pdg) {
				pdg.show();
			}
		}

		/**
		 * An Integer result of 0 sends the parsed entries to REFRESH_LIST. Any other value shows
		 * the error text in pdg.
		 */
		protected synchronized void onPostExecute(Object result) {
			Log.i(TAG, "OnPostExecute=" + ((Integer) result).toString());

			if ((Integer) result == 0) {
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
			} else {
				handler.sendEmptyMessage(ERROR);
			}

			if (null != pdg) {
				pdg.dismiss();
			}
		}

		/**
		 * getList throws for an unreachable index or a bad number. The catch turns every such case
		 * into -1 and leaves entries unset.
		 */
		protected synchronized Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			int res = 0;

			try {
				entries = getList(strURL);
			} catch (Exception e) {
				e.printStackTrace();
				res = -1;
			}

			return res;
		}
	}
}
