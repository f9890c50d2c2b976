/*
 * Shows one folder of an online ringtone library as a list that the user can browse. The folder
 * URL comes from the launching intent, or falls back to URL_ROOT. An AsyncRefresh task downloads
 * that folder's index1.xml on a worker thread, and getList turns each matching line into a
 * RingInfo. onPostExecute then copies the results into the list that FolderAdapter reads. Tapping
 * an entry opens MoreFileActivity on the child folder's URL. onResume starts the load again on
 * every resume after the first, and onPause cancels it.
 */
package com.beltenex;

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

	public static final String URL_ROOT="http://www.ringtones.example/ringtone_lib/";
	/**
	 * Stays true until the first onResume, so the resume that follows onCreate does not start a
	 * second load.
	 */
	private boolean bFirst=true;
	private static final int NUMPERPAGE=10;
	private ProgressDialog pdg;
	private ListView listView;
	private String strURLPath;
	
	private FolderAdapter adapter;
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	/**
	 * Bound to the thread that builds the activity. Worker code posts codes to it: 0 refreshes the
	 * list, 1 shows the spinner, 2 hides it, and 3 shows the network error toast.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					// Posting through the list view runs notifyDataSetChanged later on the UI
					// thread rather than inside this message.
					if (listView != null) listView.post(new Runnable() {
						public void run() {
							if (adapter!=null)
								adapter.notifyDataSetChanged();
						}
					});				
					break;
				case 1:
					if (pdg != null){
						pdg.show();
					}
					break;
				case 2:
					if (pdg != null){
						pdg.dismiss();
					}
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

		// Without a network only the alert is shown, so pdg, listView and adapter stay null; the
		// handler checks them for that reason.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			DialogUtil.showFinalAlert(MoreActivity.this, R.drawable.ic_launcher,
					getString(R.string.alert_tip_title), getString(R.string.no_network_msg),
					getString(R.string.alert_ok_button));

		}else
		{
			Intent bundleIntent = getIntent();
	        if (bundleIntent != null){
	        	// The extra holds the folder URL, with a trailing slash; the click listener below
	        	// builds it for child screens. The first screen has no extra and so starts at
	        	// URL_ROOT.
	        	strURLPath=bundleIntent.getStringExtra("cur_url_dir");
	        }
	        if (strURLPath == null){
	        	strURLPath=URL_ROOT;
	        }
	        
			initView();
			refreshTask=new AsyncRefresh();
	        refreshTask.execute(strURLPath);
		}
	}
	private void initData(){
		getList(strURLPath);
	}
	/**
	 * Must run before any AsyncRefresh starts, because the task, onPause and the adapter all use
	 * pdg, listView and adapter.
	 */
	private void initView(){
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);

		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				RingInfo ring = list.get(position);
				// The title is percent-encoded and a slash is added. For example, "Pop Songs"
				// under the current folder becomes ".../Pop%20Songs/", and getList of the next
				// screen then appends "index1.xml" to that.
				String strUrl = strURLPath
						+ Uri.encode(ring.getTitle()) + File.separatorChar;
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
	private int getSize(){
		return (list != null) ? list.size() : 0;
	}

	/**
	 * Returns null for any position outside 0..size-1, so getView skips binding rather than
	 * throwing.
	 */
	private RingInfo getElement(int pos){
		return (list != null && pos > -1 && pos < list.size()) ? list.get(pos) : null;
	}
	
	class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
	}

	class FolderAdapter extends BaseAdapter {

		public FolderAdapter(Context c) {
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
		 * Reuses recycled rows through the ViewHolder stored in the tag. It inflates and looks up
		 * the child views only when no row is given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.net_folder_item, null);

				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.iv_ico=(ImageView) convertView.findViewById(R.id.iv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RingInfo ring = getElement(position) ;
			if (ring != null) {
					// The folder icon is the only icon this code sets; rows of any other type keep
					// the icon the row already had.
					if(ring.getType()== RingInfo.TYPE_FOLDER)
					{
						holder.iv_ico.setBackgroundResource(R.drawable.folder);
					}
					holder.tv_title.setText(ring.getTitle());
					// Folder rows show their item count in brackets, so a sum of 12 is shown as
					// "(12)".
					holder.tv_time.setText("(" + ring.getSum() + ")");
					
			}
			return convertView;
		}

		private Context context;
	}
	/**
	 * Returns null when any exception occurs, whether from a bad URL, a connect timeout after 10
	 * seconds, or an I/O error. getList reads null as a network failure.
	 */
	private InputStream readXMLFromInternet(String strURL){
		InputStream isr = null;
		Log.i(TAG,"readxml: strURL="+strURL);
		try 
		{
			URL myURL = new URL(strURL); 		
			HttpURLConnection httpConn = (HttpURLConnection)myURL.openConnection(); 
			httpConn.setConnectTimeout(10000); 
			httpConn.setInstanceFollowRedirects(true); 
			// Makes the request happen here. getInputStream then throws for an error status, which
			// also yields null.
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
	private ArrayList<RingInfo> getList(String strPathURL) {
		// Runs on the AsyncRefresh thread and reads into a list of its own, which onPostExecute
		// puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// This runs before any parsing, so the adapter redraws the old list; the new entries only
		// appear in onPostExecute.
		handler.obtainMessage(0).sendToTarget();
		
			String strLine;
			// Needs strPathURL to end with a slash. Otherwise "index1.xml" would be joined onto
			// the last folder name.
			String strURL=strPathURL+"index1.xml";
			InputStream isr=readXMLFromInternet(strURL);
			try {
				if (isr != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(isr,"utf-8"));
					if (br != null) {
						while((strLine = br.readLine()) != null)
						{
							// A line is read as a folder entry if it contains <FileSum>, and as a
							// file entry otherwise. Lines that match neither pattern add nothing.
							if(strLine.contains("<FileSum>"))
							{
								// For "<name>Rock</name><Type>0</Type><FileSum>12</FileSum>",
								// group 1 is "Rock" and group 3 is "12". The Type text is captured
								// but ignored, because the branch decides the type.
								String sLineMatchRegExps=".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<";
								Matcher  matcherLine=Definition.RegMatchSplit(strLine,sLineMatchRegExps);
								if( (null != matcherLine) && matcherLine.find() )
								{
									RingInfo info=new RingInfo();
									if(3== matcherLine.groupCount())
									{
										info.setTitle(matcherLine.group(1));
										info.setType(RingInfo.TYPE_FOLDER);
										info.setSum(Integer.parseInt(matcherLine.group(3)));
										newList.add(info);
										Log.i(TAG,"name="+matcherLine.group(1)+", sum="+matcherLine.group(3));
									}
								}
							}else
							{
								// For
								// "<name>Bell</name><Type>1</Type><FileSize>20480</FileSize><Duration>30</Duration>",
								// the entry gets size 20480 and time 30.
								String sLineMatchRegExps=".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<";
								Matcher  matcherLine=Definition.RegMatchSplit(strLine,sLineMatchRegExps);
								if( (null != matcherLine) && matcherLine.find() )
								{
									RingInfo info=new RingInfo();
									if(4== matcherLine.groupCount())
									{
										info.setTitle(matcherLine.group(1));
										info.setType(RingInfo.TYPE_FILE);
										info.setSize(Long.parseLong(matcherLine.group(3)));
										info.setTime(Integer.parseInt(matcherLine.group(4)));
										newList.add(info);
										Log.i(TAG,"name="+matcherLine.group(1)+", size="+matcherLine.group(3)+", time="+matcherLine.group(4));
									}
								}
							}
						}
						br.close();
					}
				}else
					handler.obtainMessage(3).sendToTarget();
			} catch (Exception e) {
				// A number that fails to parse also ends up here. Reading stops at that line, the
				// error toast is shown, and the entries already parsed are still returned.
				e.printStackTrace();
				handler.obtainMessage(3).sendToTarget();
			}finally{
				// Closes the raw stream even when parsing threw before br.close was reached.
				if (null != isr)
				{
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return newList;
	}
	/**
	 * Holds the latest load so that onPause can cancel it; onCreate and onResume each replace it.
	 */
	AsyncRefresh refreshTask=null;
	
	@Override
	protected void onResume() {
		Log.v(TAG,"onResume called bFirst = "+bFirst);
		// The first resume follows onCreate, which already started a load; later resumes reload
		// the same folder, unless onCreate found no network and set up no views.
		if(bFirst)
		{
			bFirst= false;
			Log.v(TAG,"onResume called bFirst = 1"+bFirst);
		}else if (listView != null)
		{
			refreshTask=new AsyncRefresh();
	        refreshTask.execute(strURLPath);
	        Log.v(TAG,"onResume called bFirst = 2 "+bFirst);
		}
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		// A cancelled AsyncTask never reaches onPostExecute, so the dialog is dismissed here.
		if((refreshTask != null) && (!refreshTask.isCancelled())){
			refreshTask.cancel(true);
			pdg.dismiss();
		}
		Log.v(TAG,"onPause called");
		super.onPause();
	}
	/**
	 * A raw AsyncTask whose single parameter is the folder URL string and whose result is the
	 * ArrayList built by getList.
	 */
	class AsyncRefresh extends AsyncTask{
		@Override
		protected void onPreExecute() {
			if (pdg != null){
				pdg.show();
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Replaces the contents on the UI thread instead of swapping the list object, because
			// the adapter and click listener read the field list.
			list.clear();
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if (pdg != null){
				pdg.dismiss();
			}
		}
		
		@Override
		protected Object doInBackground(Object... params){
			String strURL= (String)params[0];
			return getList(strURL);
		}
	}
	/**
	 * Back always calls DialogUtil.quitSystem and returns true, so the system's own back handling
	 * never runs on this screen.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean handle = false;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			handle = true;
			DialogUtil.quitSystem(MoreActivity.this);
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
	
}
