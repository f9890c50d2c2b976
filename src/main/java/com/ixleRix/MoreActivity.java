/*
 * Shows a list of remote ringtone folders and opens a folder's contents when one is tapped.
 * onCreate checks the network, takes the folder URL from the "cur_url_dir" extra or falls back to
 * URL_ROOT, builds the list and ad banner, and starts an AsyncRefresh. That task downloads the
 * folder's index1.xml on a worker thread, parses it line by line with regexes into RingInfo
 * entries, and swaps them into the shared list on the UI thread, which FolderAdapter reads. Later
 * resumes reload the same folder, and onPause cancels any running load.
 */
package com.ixleRix;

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
	/**
	 * Folder URLs are built by appending encoded names and a trailing separator to this root, so
	 * it must end with a slash.
	 */
	public static final String URL_ROOT		= "http://www.ringtone-host.example/ringtone_lib/";
	private static final int NUMPERPAGE		= 10;
	
	private FolderAdapter adapter;
	private ProgressDialog pdg;	
	private ListView listView;
	private String strURLPath;
	/**
	 * Lets onResume skip the load that onCreate has already started.
	 */
	private boolean bFirst = true;
	
	/**
	 * Shared by the adapter and the click listener; it is replaced only in onPostExecute, on the
	 * UI thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.net_folder);
		this.setTitle(R.string.tab_more_title);
		
			// With no network, no views are set up and listView stays null, which onResume relies
			// on.
			if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
				DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title), getString(R.string.no_network_msg), 
						getString(R.string.alert_ok_button));
			} else {
				Intent bundleIntent = getIntent();
				if (bundleIntent != null) {
					strURLPath = bundleIntent.getStringExtra("cur_url_dir");
				}

				if (strURLPath == null) {
					//no folder URL passed in, start from the root
					strURLPath = URL_ROOT;
				}
				initView();
				refreshTask = new AsyncRefresh();
				refreshTask.execute(strURLPath);
				
			}
	}
	
	private void initData(){
		getList(strURLPath);
	}
	/**
	 * 初始化界面
	 */
	private void initView(){
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		
		listView = (ListView) findViewById(R.id.fold_list);
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RingInfo info = list.get(position);
					// Child folder URL, for example strURLPath + Uri.encode("Pop Songs") + '/'
					// gives ".../Pop%20Songs/". Encoding keeps spaces and other reserved
					// characters in names from breaking the URL.
					String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
					Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);
					intent.putExtra("cur_url_dir",strUrl);
					startActivity(intent);
			}
		});
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);

		layout.addView(adView);

		AdRequest request = new AdRequest();
		adView.loadAd(request);
		
	}
	
	
	//////////////////////////////////////// 
	
	private int getSize(){
		if(list!=null){
			return list.size();
		}else{
			return 0;
		}
	}
	
	/**
	 * Returns null for any position outside 0..size-1, so getView can skip a row instead of
	 * throwing.
	 */
	private RingInfo getElement(int pos){
		if(list!=null){
			if(pos > -1 && pos < list.size()){
				return list.get(pos);
			}
		}
		return null;
	}
	
	
	/**
	 * Returns null when the URL is malformed or the connection or read fails, and getList turns
	 * that null into the network-error toast. For HTTP error statuses, getInputStream throws an
	 * IOException, so those also come back as null.
	 */
	private InputStream readXMLFromInternet(String strURL){	
		Log.i(TAG, "readxml: strURL="+strURL);
		InputStream isr = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setConnectTimeout(10000);
			httpConn.setInstanceFollowRedirects(true);  
			//发送请求并获取响应
			httpConn.getResponseCode();	
			isr = httpConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return isr;
	}
	
	//读取目录索引文件中的内容
	private ArrayList<RingInfo> getList(String strPathURL){
		// This runs on the AsyncTask thread and reads into a list of its own, which onPostExecute
		// puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// Posts a refresh of the adapter, which still holds the previous list at this point.
		handler.obtainMessage(0).sendToTarget();
		
		// Each folder is expected to hold an index file with this fixed name.
		InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
		try {
			if (isr != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if (br != null) {
					String strLine = null;
					Matcher matcher = null;
					while ((strLine = br.readLine()) != null) {
						// Folder lines carry <FileSum> and file lines carry <FileSize> and
						// <Duration>. For example,
						// "<name>Pop</name><Type>0</Type><FileSum>12</FileSum>" yields group 1
						// "Pop" and group 3 "12".
						if (strLine.contains("<FileSum>")) {
							String strL = ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<";
							matcher = Definition.RegMatchSplit(strLine, strL);
						} else {
							String strL = ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<";
							matcher = Definition.RegMatchSplit(strLine, strL);
						}
						
						if ( matcher != null && matcher.find() ){
							RingInfo info = new RingInfo();
							if(strLine.contains("<FileSum>")){
								// groupCount counts the pattern's capturing groups, not the
								// matched text, so this checks which pattern was used.
								if (3 == matcher.groupCount()){ //folder
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									// A non-numeric count throws here. The catch below posts the
									// error toast, and the entries parsed before it are still
									// returned.
									info.setSum(Integer.parseInt(matcher.group(3)));
									newList.add(info);
									Log.i(TAG,"name="+matcher.group(1)+", sum="+matcher.group(3));
								}
							}else{
								if (4 == matcher.groupCount()){ //file
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FILE);
									info.setSize(Long.parseLong(matcher.group(3)));
									info.setTime(Integer.parseInt(matcher.group(4)));
									newList.add(info);
									Log.i(TAG,"name="+matcher.group(1)+", size="+matcher.group(3)+", time="+matcher.group(4));
								}
							}
						}
					}//while
					br.close();
				}
			} else {
				handler.obtainMessage(3).sendToTarget();	
			}
		} catch (Exception e){
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		} finally {
			try {
				if (isr != null) {
					isr.close();	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return newList;
	}
	
	//////刷新文件列表////////
	private Handler handler = new Handler(){
		// 0 refreshes the list, 1 and 2 show and hide the progress dialog, and 3 shows the
		// network-error toast. The handler runs on the UI thread, so getList can post these from
		// its worker thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: //reflash
				if (listView != null) listView.post(new Runnable() {		
					@Override
					public void run() {
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}	
					}
				});
				break;
				
			case 1:
				if(pdg != null){
					pdg.show();
				}
				break;
				
			case 2: //关闭progressdialog
				if(pdg != null){
					pdg.dismiss();
				}	
				break;
				
			case 3:
				Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		};
	};

	class AsyncRefresh extends AsyncTask<Object,Object,Object>{

		@Override
		protected void onPreExecute() {
			if(pdg != null){
				pdg.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			list.clear();
			// The result is always the ArrayList that getList returns, so the cast holds.
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if(pdg != null){
				pdg.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			String strURL = (String)params[0];
			return getList(strURL);
		}
	}
	AsyncRefresh refreshTask = null; 
	/////////////////////////////////////////////4----listviewAdapter 列表适配器////////////////////////
	/**
	 * 列表适配器
	 */
		
	class FolderAdapter extends   BaseAdapter{
		private Context context;
	
	/**
	 * The context is used only to get the layout inflater.
	 */
	public FolderAdapter(Context ctx){
		this.context = ctx;
	}
	
	//列表上文件总数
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
	//-------------------------设置引用	
		ViewHolder holder = null; 
		// Inflates a row and caches its child views in a ViewHolder tag only when there is no
		// recycled view to reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context   
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.net_folder_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}	
	//-------------------------设置值	
		RingInfo info = getElement(position);
		if(info != null){

			if(info.getType() == RingInfo.TYPE_FOLDER) {
				holder.iv_ico.setBackgroundResource(R.drawable.folder);
			}
			holder.tv_title.setText(info.getTitle());
			// Shows the entry's count in parentheses, for example "(12)".
			holder.tv_time.setText("(" + info.getSum() + ")");
		}
		return convertView ;
	}			
 }	
	
	class ViewHolder {
		ImageView	iv_ico;
		TextView	tv_title;
		TextView	tv_time;
		TextView	tv_filesize;
	}	
	
	@Override
	protected void onResume() {
		Log.v(TAG,"onResume called bFirst = " + bFirst);
		// onCreate already started the first load, so the first resume is skipped. Later resumes,
		// such as returning from MoreFileActivity, reload the current folder, unless onCreate found
		// no network and set up no views.
		if(bFirst) {
			bFirst = false;
			Log.v(TAG,"onResume called bFirst = 1" + bFirst);
		} else if (listView != null) {
		refreshTask = new AsyncRefresh();
		refreshTask.execute(strURLPath);
		Log.v(TAG,"onResume called bFirst = 2 " + bFirst);
		}		
		super.onResume(); 
	}
	
	@Override
	protected void onPause() {	
		if (refreshTask != null) {
			if (!refreshTask.isCancelled()) {
				// cancel(true) interrupts the running load. A cancelled task does not receive
				// onPostExecute, so the dialog is dismissed here.
				refreshTask.cancel(true);
				pdg.dismiss();
			}
		}
		Log.v(TAG,"onPause called");
		super.onPause();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed by returning true, so the activity is not finished by the default
			// handling, and DialogUtil.quitSystem decides what happens next.
			DialogUtil.quitSystem(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}


}
