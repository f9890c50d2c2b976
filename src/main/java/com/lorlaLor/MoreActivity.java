/*
 * Lists the folders of a remote ringtone library and opens a chosen folder in MoreFileActivity.
 * The directory URL comes from the "cur_url_dir" extra or falls back to URL_ROOT. An AsyncRefresh
 * task downloads that directory's index1.xml and parses each line with a regex into a RingInfo. On
 * the UI thread the task swaps the parsed entries into the shared list that FolderAdapter
 * displays. onPause cancels a running load and onResume starts a new one, while a Handler carries
 * refresh, dialog and error signals from the worker thread to the UI.
 */
package com.lorlaLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class MoreActivity extends Activity {
	private static final int NUMPERPAGE = 10;
	private static final String TAG = "MoreActivity";
	/**
	 * index1.xml and encoded folder names are appended straight onto this, so any directory URL
	 * must end with a slash.
	 */
	public static final String URL_ROOT = "http://www.sounds-host.example/ringtone_lib/";
	private FolderAdapter adapter;
	/**
	 * Stays true until the first onResume, so the load that onCreate starts is not repeated at
	 * once.
	 */
	private boolean bFirst = true;
	private ListView listView;
	private ProgressDialog pdg;
	private String strURLPath;
	/**
	 * Backs the adapter and the click listener, so positions in the ListView index straight into
	 * it; it is only rewritten in onPostExecute on the UI thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();

	/**
	 * Built while the activity is constructed on the main thread, so getList can send codes from
	 * the worker thread: 0 refreshes the adapter, 1 shows and 2 dismisses the spinner, and 3 shows
	 * the network error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listView != null) listView.post(new Runnable() {
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
				break;
			case 1:
				if (pdg != null)
					pdg.show();
				break;
			case 2:
				if (pdg != null)
					pdg.dismiss();
				break;
			case 3:
				Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);
		// Returning here skips initView, so pdg, listView and adapter stay null; the null checks
		// in the handler and in onResume rely on this.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
			return;
		}
		Intent bundleIntent = getIntent();
		if (bundleIntent != null)
			strURLPath = bundleIntent.getStringExtra("cur_url_dir");
		// A missing intent or extra leaves strURLPath null, which selects the library root.
		if (strURLPath == null)
			strURLPath = URL_ROOT;
		initView();
		refreshTask = new AsyncRefresh();
		refreshTask.execute(strURLPath);
	}

	private void initData() {
		getList(strURLPath);
	}

	private void initView() {
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				RingInfo info = list.get(position);
				// For example, a folder "Pop Songs" under the root becomes
				// ".../ringtone_lib/Pop%20Songs/", which MoreFileActivity receives as its
				// directory.
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	class FolderAdapter extends BaseAdapter {
		private Context context;

		public FolderAdapter(Context c) {
			context = c;
		}

		/**
		 * Counts the outer list, so the swap in onPostExecute shows up once notifyDataSetChanged
		 * runs.
		 */
		public int getCount() {
			return getSize();
		}

		public Object getItem(int position) {
			return getElement(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A newly inflated row caches its child views in its tag, so a recycled row skips the
			// findViewById lookups.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.net_folder_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RingInfo info = getElement(position);
			if (info != null) {
				if (info.getType() == RingInfo.TYPE_FOLDER) {
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				}
				holder.tv_title.setText(info.getTitle());
				// The count appears in brackets, for example "(12)" for a folder holding twelve
				// items.
				holder.tv_time.setText("(" + info.getSum() + ")");
			}
			return convertView;
		}
	}

	class ViewHolder {
		ImageView iv_ico;
		TextView tv_filesize;
		TextView tv_time;
		TextView tv_title;
	}

	private int getSize() {
		return list != null ? list.size() : 0;
	}

	/**
	 * Out-of-range positions return null, and getView then leaves the row's contents as they were.
	 */
	private RingInfo getElement(int pos) {
		return list != null && pos > -1 && pos < list.size() ? list.get(pos) : null;
	}

	/**
	 * Returns null on any failure, which getList reports with message 3.
	 * HttpURLConnection.getInputStream throws for error statuses, so a 404 also ends up as null.
	 */
	private InputStream readXMLFromInternet(final String strURL) {
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream inputStream = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.getResponseCode();
			inputStream = httpConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	// Reads index1.xml line by line: lines with <FileSum> are folders, the others are files
	private ArrayList<RingInfo> getList(final String strPathURL) {
		// Runs on the AsyncRefresh thread and reads into a list of its own, which onPostExecute
		// puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// Asks the UI to redraw before the read starts; the list itself does not change until
		// onPostExecute.
		handler.obtainMessage(0).sendToTarget();

		String strUrlPath = strPathURL + "index1.xml";
		InputStream inputStream = readXMLFromInternet(strUrlPath);
		String strLine = null;
		try {
			if (inputStream != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				if (br != null) {
					while ((strLine = br.readLine()) != null) {
						// A line with <FileSum> is a folder and keeps its item count; the
						// Type group is captured but not used.
						if (strLine.contains("<FileSum>")) {
							// Each entry must sit on one line. For example,
							// "<name>Pop</name><Type>1</Type><FileSum>12</FileSum>" gives title
							// "Pop" and sum 12.
							Matcher matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if (matcher != null) {
								if (matcher.find()) {
									RingInfo info = new RingInfo();
									if (3 == matcher.groupCount()) {
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FOLDER);
										info.setSum(Integer.parseInt(matcher.group(3)));
										newList.add(info);
										Log.i(TAG, "name=" + matcher.group(1) + ", sum=" + matcher.group(3));
									}
								}
							}
						} else {
							// Any other line is a file; lines that match neither pattern,
							// such as XML headers, are skipped.
							Matcher matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if (matcher != null) {
								if (matcher.find()) {
									RingInfo info = new RingInfo();
									if (4 == matcher.groupCount()) {
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FILE);
										info.setSize(Long.parseLong(matcher.group(3)));
										info.setTime(Integer.parseInt(matcher.group(4)));
										newList.add(info);
										Log.i(TAG, "name=" + matcher.group(1) + ", size=" + matcher.group(3) + ", time=" + matcher.group(4));
									}
								}
							}
						}
					}
					br.close();
				}
			} else {
				// The empty list is still returned, so onPostExecute clears any entries shown
				// before.
				handler.obtainMessage(3).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return newList;
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume called bFirst = " + bFirst);
		// The first resume follows onCreate, which already started a load; later resumes reload
		// because onPause cancelled the task, unless onCreate found no network and set up no views.
		if (bFirst) {
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1" + bFirst);
		} else if (listView != null) {
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
			Log.v(TAG, "onResume called bFirst = 2 " + bFirst);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancelling stops onPostExecute from running for a paused activity, so the dialog is
		// dismissed here; getList itself does not check for cancellation.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}

	/**
	 * Back is consumed and handed to DialogUtil.quitSystem rather than finishing just this
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogUtil.quitSystem(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the latest load, replaced on each start so that onPause cancels the current one.
	 */
	AsyncRefresh refreshTask = null;

	/**
	 * A raw AsyncTask: params[0] is the directory URL string, and the result is the
	 * ArrayList<RingInfo> from getList.
	 */
	class AsyncRefresh extends AsyncTask {
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the spinner shows for
			// the whole download.
			if (pdg != null)
				pdg.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The entries getList read go into the adapter's list here, on the UI thread.
			list.clear();
			// The cast matches what doInBackground returns from getList.
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if (pdg != null)
				pdg.dismiss();
		}

		@Override
		protected Object doInBackground(Object... params) {
			String strURL = (String) params[0];
			return getList(strURL);
		}
	}
}
