/*
 * Lists the folders and files of a remote directory by fetching its index1.xml, parsing it line by
 * line into RingInfo entries and showing them in a ListView. onCreate checks the network and takes
 * the directory URL from the "cur_url_dir" extra or URL_ROOT. initView then builds the dialog,
 * adapter and ad banner, and AsyncRefresh runs getList off the UI thread and copies its result
 * into the shared list in onPostExecute. The Handler lets the worker thread ask for redraws and
 * error toasts. onPause cancels a running load and onResume starts a new one, and tapping a row
 * opens MoreFileActivity one level deeper.
 */
package com.alleRio;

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
	/**
	 * Lets onResume skip the resume that directly follows onCreate, which has already started a
	 * load.
	 */
	private boolean bFirst = true;
	/**
	 * Directory URL that must end in a separator, because "index1.xml" and child names are
	 * appended to it directly.
	 */
	private String strURLPath;
	private FolderAdapter adapter;
	private ListView listView;
	private ProgressDialog pdg;
	
	/**
	 * Backing data read by FolderAdapter; it is only changed in onPostExecute, so all reads and
	 * writes stay on the UI thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	private final static String TAG = "MoreActivity";
	private static final int NUMPERPAGE = 10;
	public static final String URL_ROOT = "http://www.ringserver.example/ringtone_lib/";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);
		
		// Returning here leaves pdg, listView and adapter null, which is why later callbacks check
		// them before use.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) 
		{
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title), 
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
			return;
		}
		
		Intent bundleIntent = getIntent();
		if (bundleIntent != null)
		{
			strURLPath = bundleIntent.getStringExtra("cur_url_dir");
		}
		// Without the extra, as on the first launch, listing starts at the root directory.
		if (strURLPath == null)
		{
			strURLPath = URL_ROOT;
		}

		initView();
		refreshTask = new AsyncRefresh();
		refreshTask.execute(strURLPath);
	}
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder
	{

		ImageView iv_ico;           
		TextView tv_title;           
		TextView tv_time;           
		TextView tv_filesize;        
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{       
				RingInfo info = list.get(position); //得到点击的位置的信息  
				// The child URL is the current directory plus the encoded title plus '/', e.g.
				// ".../ringtone_lib/" and "Pop Songs" give ".../ringtone_lib/Pop%20Songs/".
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;

				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);   
			}
		});
		// Create an ad.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Add the ad to the view hierarchy.
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad.
		adView.loadAd(new AdRequest());
	}

	class FolderAdapter extends BaseAdapter 
	{
		private Context context;

		public FolderAdapter(Context c) 
		{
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

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is offered; otherwise its ViewHolder
			// comes back from the tag.
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				if(info.getType()== RingInfo.TYPE_FOLDER)//文件夹
				{
					holder.iv_ico.setBackgroundResource(R.drawable.folder);//设置图标
				}

				holder.tv_title.setText(info.getTitle());//设置文本
				// Shows the entry count in brackets, e.g. a sum of 12 displays "(12)".
				holder.tv_time.setText("(" + info.getSum() + ")");
			}

			return convertView;       
		}                  
	}
	private int getSize()
	{
		return list != null ? list.size() : 0;
	}

	private RingInfo getElement(int pos)
	{
		// Out-of-range positions such as -1 or list.size() give null, which getView skips.
		return list != null && pos > -1 && pos < list.size() ? list.get(pos) : null;
	}

	/**
	 * Opens an HTTP GET with a 10-second connect timeout. getResponseCode sends the request before
	 * the stream is taken. Every exception is caught and gives null, which getList reports as a
	 * network error.
	 */
	private InputStream readXMLFromInternet(String strURL)
	{
		InputStream isr = null;
		Log.i(TAG, "readxml: strURL=" + strURL);
		try
		{
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.getResponseCode();
			isr = httpConn.getInputStream(); 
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
		return isr;
	}
	/**
	 * Created during field setup on the UI thread, so handleMessage runs there. Codes: 0 redraws
	 * the list, 1 shows the dialog, 2 dismisses it, 3 shows the network error toast.
	 */
	private Handler handler = new Handler()
	{              
		@Override           
		public void handleMessage(Message msg) 
		{       
			switch(msg.what)
			{
			case 0:
				if (listView != null) listView.post(new Runnable()
				{
					public void run() 
					{
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();// 更新表单的显示
						}
					}
				});
				break;
			case 1:
				if (pdg != null)
				{
					pdg.show();
				}
				break;
			case 2:
				if (pdg != null)
				{
					pdg.dismiss();
				}
				break;
			case 3:
				Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
			}			
		}};

		/**
		 * Runs on the AsyncRefresh worker thread. It reads into a list of its own, which
		 * onPostExecute puts into the adapter's list on the UI thread.
		 */
		private ArrayList<RingInfo> getList(String strPathURL)
		{
			ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
			// Asks the UI thread to redraw the list with its current contents before the fetch
			// begins.
			handler.obtainMessage(0).sendToTarget();
			InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
			try
			{
				if (isr != null)
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
					String strLine;
					if (br != null)
					{
						while((strLine = br.readLine()) != null)
						{		
							Matcher matcher;
							RingInfo info;
							// A line holding <FileSum> is a folder entry. For example,
							// "<name>Pop</name><Type>dir</Type><FileSum>12</FileSum>" gives the
							// title "Pop" and sum 12. The captured Type is ignored and TYPE_FOLDER
							// is set instead.
							if (strLine.contains("<FileSum>"))
							{
								matcher = Definition.RegMatchSplit(strLine, 
										".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
								if (matcher != null && matcher.find())
								{
									info = new RingInfo();
									if (3 == matcher.groupCount())
									{
										info.setTitle(matcher.group(1));
										info.setType(RingInfo.TYPE_FOLDER);
										// A non-numeric sum throws here, and the outer catch ends
										// parsing and shows the error toast. Entries added before
										// that line are still returned.
										info.setSum(Integer.parseInt(matcher.group(3)));
										newList.add(info);
										Log.i(TAG, "name=" + matcher.group(1) + ", sum=" + matcher.group(3));
									}
								}
								// Skips the file pattern below, so a folder line is never parsed
								// twice.
								continue;
							}				
							// Other lines must hold name, Type, FileSize and Duration in that
							// order. Lines that don't match, such as the XML header, are skipped
							// silently.
							matcher = Definition.RegMatchSplit(strLine, 
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if (matcher != null && matcher.find())
							{
								info = new RingInfo();
								if (4 == matcher.groupCount())
								{
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FILE);
									// The size is parsed as a long and the duration as an int. A
									// bad number ends parsing the same way as a bad folder sum.
									info.setSize(Long.parseLong(matcher.group(3)));
									info.setTime(Integer.parseInt(matcher.group(4)));
									newList.add(info);
									Log.i(TAG, "name=" + matcher.group(1) + ", size=" + matcher.group(3) + ", time=" + matcher.group(4));
								}
							}
						}
						br.close();
					}
				}
				else
				{
					// A null stream means the request failed. The toast is shown and an empty list
					// is returned, so onPostExecute clears the display.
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
				// Closes the response stream even when parsing threw before br.close was reached.
				try
				{
					if (isr != null)
					{
						isr.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return newList;
		}
		@Override
		protected void onResume() 
		{
			Log.v(TAG, "onResume called bFirst = " + bFirst);
			// The first resume follows onCreate, which already started a load, so it is skipped;
			// every later resume reloads because onPause cancels the running task, unless onCreate
			// found no network and set up no views.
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
		
		/**
		 * Raw AsyncTask: params[0] is the directory URL and the result is the ArrayList<RingInfo>
		 * built by getList.
		 */
		class AsyncRefresh extends AsyncTask
		{
			@Override protected void onPreExecute() 
			{
				if (pdg != null)
				{
					pdg.show();
				}
			}
			@Override protected void onPostExecute(Object result)
			{
				// Replaces the contents in place rather than the reference, so the adapter keeps
				// reading the same list object.
				list.clear();
				list.addAll((ArrayList<RingInfo>) result);
				adapter.notifyDataSetChanged();// 更新表单的显示

				if (pdg != null)
					pdg.dismiss();
			}
			@Override protected Object doInBackground(Object... params)
			{
				String strURL = (String)params[0];
				return getList(strURL);
			}
		}
		
		/**
		 * Holds the most recently started load so onPause can cancel it.
		 */
		AsyncRefresh refreshTask = null;
		
	@Override
	protected void onPause()
	{
		if (refreshTask != null && !refreshTask.isCancelled())
		{
			// cancel(true) interrupts the worker thread if it is running.
			refreshTask.cancel(true);
			// A cancelled task never reaches onPostExecute, which dismisses the dialog.
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean value = false;
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Returning true consumes the back key, so the default handling does not run after
			// DialogUtil.quitSystem.
			DialogUtil.quitSystem(this);
			value = true;
		}
		else
		{
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

}
