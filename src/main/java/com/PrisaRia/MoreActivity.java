/*
 * Shows one remote ringtone directory as a list of folders, built from an index file fetched over
 * HTTP. onCreate checks the network, takes the directory URL from the "cur_url_dir" extra or falls
 * back to URL_ROOT, builds the views and starts an AsyncRefresh. Its doInBackground calls getList,
 * which downloads the directory's "index1.xml" and turns matching lines into RingInfo entries.
 * onPostExecute then copies them into the adapter's list on the UI thread. Tapping an entry opens
 * MoreFileActivity for that sub-directory. Later resumes reload the directory, and onPause cancels
 * the running task.
 */
package com.PrisaRia;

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

public class MoreActivity extends Activity{
	
	private static final int NUMPERPAGE = 10;		//每页显示个数
	
	/**
	 * Stays true until the first onResume, so that resume does not start a second load right after
	 * the one onCreate started.
	 */
	private boolean bFirst = true;
	private final static String TAG = "MoreActivity";
	/**
	 * Backing data for FolderAdapter, read by position through getSize and getElement; its
	 * contents are replaced only in onPostExecute.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	private FolderAdapter adapter;
	private ListView listView;
	/**
	 * Ends with a slash so "index1.xml" or an encoded folder name can be appended directly.
	 */
	public static final String URL_ROOT = "http://www.ringtone-host.example/ringtone_lib/";
	private ProgressDialog pdg;
	
	/**
	 * Current directory URL; getList appends "index1.xml" to it and the click handler appends a
	 * folder name, so it needs a trailing slash.
	 */
	private String strURLPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);
		
		// Without a network no task starts, here or on a later resume, and the list stays empty.
		if(!NetworkUtil.isNetworkAvailable(getApplicationContext()))
		{
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
				strURLPath = intent.getStringExtra("cur_url_dir");
			// A start without the extra opens the top-level directory.
			if (strURLPath == null)
				strURLPath = URL_ROOT;
			
			initView();
			
			refreshTask = new AsyncRefresh();//Creates a new AsyncTask Object
			refreshTask.execute(strURLPath);//start AsyncTask
		}
	}
	
	private void initData()
	{
		getList(strURLPath);
	}
	
	private void initView()
	{
		// Built before any AsyncRefresh runs, so onPreExecute finds it.
		pdg = new ProgressDialog(this);// 进度条框
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The adapter reads list with the same index, so the clicked row's position picks
				// the matching entry.
				RingInfo info = list.get(position);	
				// 点击回到回调函数，进入下一级目录，重新加载XML文件
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				MoreActivity.this.startActivity(intent);
			}	
		});
		
		
		//添加广告
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	
	
	class FolderAdapter extends BaseAdapter
	{
		private Context context;

		public FolderAdapter(Context c)
		{
			context = c;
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
			ViewHolder holder = null;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a row only when there is no view to reuse, and caches its child views in
			// the tag so reused rows skip findViewById.
			if (convertView == null) 
			{
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.net_folder_item, null);

				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);

				convertView.setTag(holder);
			} else { 
				holder = (ViewHolder) convertView.getTag();
			}

			RingInfo info = getElement(position);
			if (info != null) 
			{
				// Only folder entries set an icon here; getList creates folder entries only for
				// lines containing <FileSum>.
				if (info.getType() == RingInfo.TYPE_FOLDER) {
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				}
				holder.tv_title.setText(info.getTitle());
				// A sum of 5 is shown as "(5)".
				holder.tv_time.setText("("+info.getSum()+")");
			}

			return convertView;
		}
	}

	class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
	}

	private int getSize()
	{
		return (list != null) ? list.size() : 0;
	}

	private RingInfo getElement(int pos)
	{
		// Any position outside the list gives null, and getView then leaves that row's views
		// unchanged.
		return (list != null && pos > -1 && pos < list.size()) ? list
				.get(pos) : null;
	}
	
	/**
	 * Connects with a 10-second connect timeout and follows redirects. It returns the response
	 * body stream, or null when any exception is thrown, and the caller must close the stream.
	 */
	private InputStream readXMLFromInternet(String strURL)
	{
		Log.i(TAG, "readxml: strURL="+strURL);
		URL url;
		HttpURLConnection httpConn;
		InputStream isr = null;
		try
		{
			url = new URL(strURL);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10000);
			httpConn.setInstanceFollowRedirects(true);
			// For an error status, getInputStream throws, so the method returns null instead of an
			// error body.
			httpConn.getResponseCode();
			isr = httpConn.getInputStream();
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return isr;
	}
	
	/**
	 * Created with the activity, so messages are handled on the UI thread. Code 0 refreshes the
	 * adapter, 1 shows the dialog, 2 dismisses it, and 3 shows the network-error toast.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (listView != null) listView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (adapter != null)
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
			    Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
	};
	
	private ArrayList<RingInfo> getList(String strPathURL)
	{
		// Reads into a list of its own, which onPostExecute puts into the adapter's list on the UI
		// thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// Asks the UI thread to redraw the list as it stands before the download starts.
		handler.obtainMessage(0).sendToTarget();// 更新adapter中的数据
		
		
		InputStream isr = readXMLFromInternet(strPathURL+"index1.xml");
		try 
		{
			if (isr != null) 
			{
				BufferedReader br;
				String strLine;
				br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				Matcher matcher = null;
				if (br == null)
				{
					return newList;
				}
				// Each entry must sit on a single line, because matching works one line at a time.
				while ((strLine = br.readLine()) != null) 
				{
					// <FileSum>5</FileSum>
					if (strLine.contains("<FileSum>")) 
					{
						// For example, "<name>Pop</name><Type>1</Type><FileSum>5</FileSum>" gives
						// title "Pop" and sum 5; the captured Type text is not used, and the entry
						// is always marked as a folder.
						matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
						if (matcher != null && matcher.find()) 
						{
							RingInfo info = new RingInfo();
							if (3 == matcher.groupCount()) 
							{
								info.setTitle(matcher.group(1));// name
								info.setType(RingInfo.TYPE_FOLDER);
								// A non-numeric sum throws here. The outer catch then ends the
								// loop, shows the error toast and returns the entries read so far.
								info.setSum(Integer.parseInt(matcher.group(3)));
								newList.add(info);
								
								Log.i(TAG, "name="+matcher.group(1)+", sum="+matcher.group(3));
							}
						}
					}
					else
					{ 
						// Any line without <FileSum> is tried as a file entry with size and
						// duration; lines that match neither pattern are skipped.
						matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
						if (matcher != null && matcher.find()) 
						{
							RingInfo info = new RingInfo();
							if (4 == matcher.groupCount()) 
							{
								info.setTitle(matcher.group(1));
								info.setType(RingInfo.TYPE_FILE);
								info.setSize(Long.parseLong(matcher.group(3)));
								info.setTime(Integer.parseInt(matcher.group(4)));
								newList.add(info);
								Log.i(TAG, "name="+matcher.group(1)+", size="+matcher.group(3)+", time="+matcher.group(4));
							}
						}
					}
				}
				br.close();
			}
			else
			{
			    // With no stream, the user gets the error toast and the caller gets an empty list.
			    handler.obtainMessage(3).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		}
		
		finally
		{
			// Closes the network stream whether parsing finished, returned early or threw.
			if(isr != null)
			{
				try 
				{
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return newList;
	}

	

	/**
	 * Takes the directory URL as its only parameter and yields the ArrayList that getList returns.
	 */
	class AsyncRefresh extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{
			if (pdg != null)
				pdg.show();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Refills the existing list object instead of replacing it, because the adapter and
			// click handler both read this field.
			list.clear();
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();

			if (pdg != null)
			{
				pdg.dismiss();
			}

		}

		@Override
		protected Object doInBackground(Object... params)
		{
			String strURL = (String)params[0];
			// This runs on the worker thread, so getList must not touch views or the adapter's list
			// directly. It posts handler messages and returns what it read instead.
			return getList(strURL);
		}

	}
	
	/**
	 * The most recently started load, kept so onPause can cancel it.
	 */
	AsyncRefresh refreshTask = null;


	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume called bFirst = " + bFirst);
		// onCreate already started the first load, so the first resume skips it. Every later
		// resume reloads the current directory, unless onCreate found no network and set up no
		// views.
		if (bFirst)
		{
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1" + bFirst);
		}
		else if (listView != null)
		{
			refreshTask = new AsyncRefresh();//Creates a new AsyncTask Object
			refreshTask.execute(strURLPath);//start AsyncTask
			Log.v(TAG, "onResume called bFirst = 2 " + bFirst);
		}
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// A finished task is not marked cancelled either, so this branch runs for it too, and
		// cancelling or dismissing again has no further effect.
		if ((refreshTask != null) && (!refreshTask.isCancelled()))
		{//如果某个异步任务没有完成，并不能终止它的运行，需要调用AsyncTask.cancel(boolean)方法
			// A cancelled task skips onPostExecute, so the refresh and dismiss in it do not run
			// for that task; the dialog is dismissed here.
			refreshTask.cancel(true);
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		boolean quitFlag = false;
		
	    // Back is passed to DialogUtil.quitSystem and reported as handled, so the default back
	    // action does not run; every other key gets the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {  
	    	DialogUtil.quitSystem(MoreActivity.this);
			quitFlag = true;
	    }
	    else
	    {
	    	quitFlag=super.onKeyDown(keyCode, event);
	    }
		return quitFlag;
		
	} 
	
}
