/*
 * Shows one directory of a remote ringtone library as a list and reloads it from the network.
 * onCreate checks the network, takes the directory URL from the "cur_url_dir" extra or falls back
 * to URL_ROOT, builds the views and starts an AsyncRefresh. That task fetches the directory's
 * index1.xml off the UI thread, and getList turns each line into a folder or file RingInfo.
 * onPostExecute swaps the result into the list that FolderAdapter reads. Tapping a row opens
 * MoreFileActivity for that subdirectory, and later resumes reload the listing while onPause
 * cancels a running load.
 */
package com.PrivaTix;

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

public class MoreActivity extends Activity
{
	private static final String TAG = "MoreActivity";

	/**
	 * Default directory when the launching intent has no "cur_url_dir" extra; it ends with a slash
	 * so "index1.xml" and encoded names can be appended directly.
	 */
	public static final String URL_ROOT = "http://www.ringtonelib.example/ringtone_lib/";
	private static final int NUMPERPAGE = 10;
	
	/**
	 * Lets onResume tell the resume that follows onCreate apart from later ones.
	 */
	private boolean bFirst = true;
	private ProgressDialog pdg;
	private ListView listView;
	private String strURLPath;
	
	private FolderAdapter adapter;
	/**
	 * Backing data for FolderAdapter and for the click handler's position lookup; it is only
	 * replaced on the UI thread in onPostExecute.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	/**
	 * Built on the UI thread, so getList can post these codes from the background thread: 0
	 * refreshes the adapter, 1 shows and 2 hides the spinner, 3 shows a network error toast.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (listView != null) listView.post(new Runnable()
				{
					public void run()
					{
						if(adapter != null)
							adapter.notifyDataSetChanged();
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
				// Sent by getList when no stream could be opened or reading the index threw.
				Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Holds the most recent load so onPause can cancel it.
	 */
	AsyncRefresh refreshTask = null;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);

		// Without a network, initView is never called, so pdg, listView and adapter stay null. That
		// is why the handler checks them for null.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
		{
			DialogUtil.showFinalAlert(MoreActivity.this, R.drawable.ic_launcher, getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		}
		else
		{
			Intent bundleIntent = getIntent();
			if (bundleIntent != null)
			{
				strURLPath = bundleIntent.getStringExtra("cur_url_dir");
			}
			// For example, a launch from the tab without the extra leaves strURLPath null, so the
			// root directory is listed.
			if (strURLPath == null)
				strURLPath = URL_ROOT;

			initView();
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
	}

	private void initData()
	{
		getList(strURLPath);
	}

	private void initView()
	{
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id)
			{
				// Position indexes list directly, which matches the rows because getCount returns
				// the size of the same list.
				RingInfo info = list.get(position);
				// For example, a folder titled "Pop Songs" under the root gives URL_ROOT +
				// "Pop%20Songs/", so the child activity fetches that folder's own index1.xml.
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private int getSize()
	{
		return list != null ? list.size() : 0;
	}

	private RingInfo getElement(int pos)
	{
		// Returns null instead of throwing for a position such as -1 or list.size(), and getView
		// skips rows where this is null.
		return list == null || pos <= -1 || pos >= list.size() ? null : list.get(pos);
	}

	/**
	 * Returns an open stream or null on any failure; the caller must close it. getResponseCode
	 * sends the request, and getInputStream throws for an HTTP error status, which is caught here,
	 * so error pages also yield null.
	 */
	private InputStream readXMLFromInternet(String strURL)
	{
		Log.i(TAG, "readxml: strURL=" + strURL);
		InputStream inputStream = null;
		try
		{
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10000);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.getResponseCode();
			inputStream = httpConn.getInputStream();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return inputStream;
	}

	private ArrayList<RingInfo> getList(String strPathURL)
	{
		// Runs on the AsyncRefresh thread and reads into a list of its own, which onPostExecute
		// puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		handler.obtainMessage(0).sendToTarget();

		// Every directory is expected to publish its listing as index1.xml at its own URL.
		InputStream inputStream = readXMLFromInternet(strPathURL + "index1.xml");
		try
		{
			if (inputStream != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				if (br != null)
				{
					// Lines with <FileSum> describe folders, all others describe ringtone files
					while (true)
					{
						String strLine = br.readLine();
						if (strLine != null)
						{
							// A folder line needs name, Type and FileSum in that order. It is
							// stored as a folder with its item count.
							if (strLine.contains("<FileSum>"))
							{
								// For example,
								// "<name>Pop</name><Type>0</Type><FileSum>12</FileSum>" gives
								// title "Pop" and sum 12. The Type group is read but ignored; the
								// folder type comes from the FileSum tag being present.
								Matcher matcher = Definition.RegMatchSplit(strLine,
										".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
								if (matcher != null && matcher.find())
								{
									RingInfo info = new RingInfo();
									if (3 == matcher.groupCount())
									{
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FOLDER);
										// A sum that is not a number throws NumberFormatException,
										// which the outer catch handles by stopping the read, so
										// only entries before the bad line are kept.
										info.setSum(Integer.parseInt(matcher.group(3)));//sum
										newList.add(info);

										Log.i(TAG, "name=" + matcher.group(1) + ", sum=" + matcher.group(3));
									}
								}
							}
							else
							{
								// For example,
								// "<name>Ring</name><Type>1</Type><FileSize>20480</FileSize><Duration>30</Duration>"
								// gives size 20480 and time 30. Lines matching neither pattern,
								// such as the XML header, add nothing.
								Matcher matcher = Definition.RegMatchSplit(strLine,
										".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
								if (matcher != null && matcher.find())
								{
									RingInfo info = new RingInfo();
									if (4 == matcher.groupCount())
									{
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FILE);
										info.setSize(Long.parseLong(matcher.group(3)));//FileSize
										info.setTime(Integer.parseInt(matcher.group(4)));
										newList.add(info);

										Log.i(TAG, "name=" + matcher.group(1) + ", size=" + matcher.group(3) + ", time="
												+ matcher.group(4));
									}
								}
							}
						}
						else
						{
							// End of stream; the finally block then closes the underlying stream
							// as well.
							br.close();
							break;
						}
					}
				}
			}
			else
			{
				// With no stream the empty list is still returned, so onPostExecute clears the
				// rows shown before.
				handler.obtainMessage(3).sendToTarget();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return newList;
	}

	protected void onResume()
	{
		Log.v(TAG, "onResume called bFirst = " + bFirst);
		// The first resume follows onCreate, which already started a load. Later resumes, such as
		// returning from MoreFileActivity, reload the directory, unless onCreate found no network
		// and set up no views.
		if (bFirst)
		{
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1" + bFirst);
		}
		else if (listView != null)
		{
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
			Log.v(TAG, "onResume called bFirst = 2 " + bFirst);
		}
		super.onResume();
	}

	protected void onPause()
	{
		// cancel(true) interrupts the background load, and onPostExecute is not called for a
		// cancelled task, so the dialog is dismissed here.
		if (refreshTask != null && !refreshTask.isCancelled())
		{
			refreshTask.cancel(true);
			pdg.dismiss();
		}

		Log.v(TAG, "onPause called");
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the key stops the default finish; DialogUtil.quitSystem decides what happens
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			DialogUtil.quitSystem(MoreActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the outer activity's list through getSize and getElement, so it holds no data of its
	 * own.
	 */
	class FolderAdapter extends BaseAdapter
	{
		private Context context;

		public FolderAdapter(Context context)
		{
			super();
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return getSize();
		}

		@Override
		public Object getItem(int position)
		{
			return getElement(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				// Rows are inflated only when no recycled view is offered; recycled rows reuse the
				// views cached in their ViewHolder tag.
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.net_folder_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			RingInfo info = getElement(position);
			if (info != null)
			{
				// Only folder rows get the folder icon set here.
				if (info.getType() == RingInfo.TYPE_FOLDER)
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				holder.tv_title.setText(info.getTitle());
				// The count is shown in parentheses, so a sum of 12 reads "(12)".
				holder.tv_time.setText("(" + info.getSum() + ")");
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in its tag so findViewById runs once per inflated row.
	 */
	class ViewHolder
	{
		ImageView iv_ico;
		TextView tv_title;
		TextView tv_filesize;
		TextView tv_time;
	}

	/**
	 * Raw AsyncTask: params[0] must be the directory URL string, and the result is the ArrayList
	 * built by getList.
	 */
	class AsyncRefresh extends AsyncTask
	{
		protected void onPreExecute()
		{
			if (pdg != null)
				pdg.show();
		}

		protected void onPostExecute(Object result)
		{
			// The list is cleared and refilled in one UI thread step, so the adapter never sees it
			// half-built.
			list.clear();
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if (pdg != null)
				pdg.dismiss();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			String strURL = (String) params[0];

			return getList(strURL);
		}
	}
}
