/*
 * Shows one level of a remote ringtone library as a list. It builds a base URL from the
 * "cur_url_dir" extra or the library root, then fetches that directory's index1.xml on an
 * AsyncRefresh background thread. The file is parsed line by line with regular expressions into
 * RingInfo entries, which are swapped into the adapter's list on the UI thread. Tapping a row
 * opens MoreFileActivity for the matching subdirectory. The list reloads on every resume after the
 * first, and any running load is cancelled on pause.
 */
package com.synenix;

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
	private static final String TAG = "MoreActivity";
	private static final int NUMPERPAGE = 10;
	private ListView listView;
	private FolderAdapter adapter;
	private boolean bFirst = true;
	private ProgressDialog pdg;
	/**
	 * Base URL of the directory being shown, ending in a separator so that "index1.xml" or a child
	 * name can be appended directly.
	 */
	private String strURLPath = null;
	public static final String URL_ROOT = "http://www.tones.example/ringtone_lib/";

	/**
	 * Backing data for the adapter and the click handler; it is changed only in onPostExecute, so
	 * reads and writes all happen on the UI thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);

		if (!NetworkUtil.isNetworkAvailable(this.getApplicationContext()))// 网络不可用
		{
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title), getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		}
		else {
			Intent bundleIntent = getIntent();
			if (null != bundleIntent) {
				strURLPath = bundleIntent.getStringExtra("cur_url_dir");
			}

			// Without the extra, the screen starts at the library root.
			if (null == strURLPath)
				strURLPath = URL_ROOT;

			initView();

			// This is the first load; bFirst makes the first onResume skip a second one.
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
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
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RingInfo info = list.get(position);
				// The child URL is the current one plus the percent-encoded title and a separator,
				// so a row titled "Love Songs" under the root gives URL_ROOT + "Love%20Songs/".
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");// 广告位在AdMob上设置的ID
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * adapter 为listview提供数据的方法
	 * */
	private int getSize() {
		return (null == list) ? 0 : list.size();
	}

	private RingInfo getElement(int pos) {
		// Out-of-range positions give null instead of an exception, and getView then leaves that
		// row's views unbound.
		return ((null != list) && (pos > -1) && (pos < list.size())) ? list.get(pos) : null;
	}

	/**
	 * Created while the activity is being built on the main thread, so messages sent from getList
	 * on the background thread are handled on the UI thread. What 0 refreshes the list, 1 and 2
	 * show and hide the spinner, and 3 shows the network error toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listView != null) listView.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});

				break;
			case 1:
				if (pdg != null) {
					pdg.show();
				}
				break;
			case 2:
				if (pdg != null) {
					pdg.dismiss();
				}
				break;
			case 3:
				// 服务器网络出错
				Toast.makeText(MoreActivity.this, MoreActivity.this.getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	class ViewHolder {
		ImageView iv_ico;
		TextView tv_title;
		TextView tv_filesize;
		TextView tv_time;
	}

	class FolderAdapter extends BaseAdapter {

		private Context context;

		public FolderAdapter(Context c) {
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// tag only when no old row is passed in.
			if (convertView == null) {
				LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				holder = new ViewHolder();
				convertView = layoutinflater.inflate(R.layout.net_folder_item, null);

				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			RingInfo info = getElement(position);
			if (null != info) {
				// Only folder entries get an icon; the count in brackets comes from the entry's
				// sum.
				if (info.getType() == RingInfo.TYPE_FOLDER) {
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				}
				holder.tv_title.setText(info.getTitle());
				holder.tv_time.setText("(" + info.getSum() + ")");
			}

			return convertView;
		}
	}

	class AsyncRefresh extends AsyncTask {

		@Override
		protected void onPreExecute() {
			if (pdg != null) {
				pdg.show();
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			// The old entries are replaced only after the whole download finishes, so a failed
			// load clears the screen to whatever partial list getList returned.
			list.clear();
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if (pdg != null) {
				pdg.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The single parameter is the directory URL passed to execute.
			String strURL = (String) params[0];
			return getList(strURL);
		}
	}

	/**
	 * Any failure is logged and turned into a null return, which getList reports with message 3.
	 * The connect timeout is 10 seconds.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream isr = null;
		URL url;
		try {
			url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setInstanceFollowRedirects(true);
			// Sends the request; for an error status, getInputStream then throws and the method
			// returns null.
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
	 * Runs on the AsyncRefresh thread and reads into a list of its own, which onPostExecute puts
	 * into the adapter's list on the UI thread.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) {
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// Redraws the list with its current contents before the download starts.
		handler.obtainMessage(0).sendToTarget();
		InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
		try {
			if (null != isr) {
				BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if (null != br) {
					String strLine;
					for (;;) {
						strLine = br.readLine();
						if (null != strLine) {
							// A line with FileSum describes a folder. The Type value is captured
							// but ignored, and the third group is the entry count.
							if (strLine.contains("<FileSum>")) {
								Matcher matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
								if ((null != matcher) && (matcher.find())) {
									RingInfo info = new RingInfo();
									if (3 == matcher.groupCount()) {
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FOLDER);
										// For a line like <name>Pop<...<Type>0<...<FileSum>12<,
										// the entry gets title "Pop" and sum 12. A non-numeric
										// count throws, which ends the whole read at the outer
										// catch.
										info.setSum(Integer.parseInt(matcher.group(3)));
										newList.add(info);
										Log.i(TAG, "name=" + matcher.group(1) + ", sum=" + matcher.group(3));
									}
								}
							}
							else {
								// Any other line is treated as a file entry with size and
								// duration; lines matching neither pattern are skipped.
								Matcher matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
								if ((null != matcher) && (matcher.find())) {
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
						else {
							break;
						}
					}
					br.close();
				}
			}
			else {
				// 服务器网络出错
				handler.obtainMessage(3).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 服务器网络出错
			handler.obtainMessage(3).sendToTarget();
		}
		finally {
			try {
				if (null != isr) {
					isr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return newList;
	}

	/**
	 * The most recent load, kept so that onPause can cancel it.
	 */
	AsyncRefresh refreshTask = null;

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume called bFirst = " + bFirst);
		// onCreate already started a load, so the first resume skips it. Every later resume
		// reloads the list, unless onCreate found no network and set up no views.
		if (bFirst == true) {
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1" + bFirst);
		}
		else if (listView != null) {
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
			Log.v(TAG, "onResume called bFirst = 2 " + bFirst);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// refreshTask is only assigned after initView has created pdg, so pdg is set whenever this
		// branch runs.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
			// A cancelled task never reaches onPostExecute, which dismisses the dialog.
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;

		// Back is consumed here and handed to DialogUtil.quitSystem, so the default finish is not
		// run. Other keys go to the normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogUtil.quitSystem(this);
		}
		else {
			r = super.onKeyDown(keyCode, event);
		}

		return r;
	}
}
