/*
 * Shows a list of ringtone folders and files read from a remote index under a base URL, starting
 * at URL_ROOT or at the URL passed in the "cur_url_dir" extra. onCreate checks the network, builds
 * the views and starts AsyncRefresh, whose background thread calls getList. getList opens
 * index1.xml through readXMLFromInternet and turns matching lines into RingInfo entries. On the UI
 * thread, onPostExecute replaces the shared list and refreshes FolderAdapter. Tapping a row opens
 * MoreFileActivity for that subfolder, onResume reloads after the first call, and onPause cancels
 * a running load.
 */
package com.valnoTro;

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

/**
 * 网络文件夹的界面。
 * 逻辑以及数据的保存传递等等都是通过URL来实现。
 */
public class MoreActivity extends Activity {

	/**
	 * Ends with a separator, because getList appends "index1.xml" and the click listener appends a
	 * folder name directly to the current URL.
	 */
	public static final String URL_ROOT = "http://www.ringtone-host.example/ringtone_lib/";// 根网页地址
	private static final String TAG = "MoreActivity";// 日志控制组
	/**
	 * Must also end with a separator, for the same reason as URL_ROOT.
	 */
	private String strURLPath;// 当前网页地址
	private ListView listView;//列表控件
	private static final int NUMPERPAGE = 10;//每页的数据数
	/**
	 * Lets onResume skip the resume that follows onCreate, which has already started a load.
	 */
	private boolean bFirst = true;//第一次运行
	/**
	 * Read by the adapter and refilled only in onPostExecute, so it is changed only on the UI
	 * thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();//填充列表的信息队列表
	private FolderAdapter adapter;//列表内容适配器
	private ProgressDialog pdg;// 进度条
	/**
	 * Built on the UI thread, so getList can post these codes from the worker thread: 0 refresh
	 * the list, 1 show the dialog, 2 hide it, 3 show a network error toast.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 0://刷新
					if(listView!=null) listView.post(new Runnable(){

						@Override
						public void run() {
							if(adapter!=null)
								adapter.notifyDataSetChanged();
						}
						});
					break;
				case 1://显示进度条
					if (pdg!=null){
						pdg.show();
					}
					break;
				case 2://隐藏进度条
					if (pdg!=null){
						pdg.dismiss();
					}
					break;
				case 3://网络出错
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
		
		//检测网络连接
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// In this branch no views are built and no load starts, so listView stays null, which
			// onResume checks before reloading.
			DialogUtil.showFinalAlert(this, R.drawable.ic_launcher, getString(R.string.alert_tip_title), 
					getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
		} else {		
			//获取待显示的网络地址，如果没有网络地址则显示默认的网址
			Intent bundleIntent = this.getIntent();
			if (bundleIntent != null) {
				strURLPath = bundleIntent.getStringExtra("cur_url_dir");
			}	
			if (strURLPath == null)
				strURLPath = URL_ROOT;
			
			initView();//初始化界面
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);//执行异步读取数据
		}
	}
	
	private void initData(){
		getList(strURLPath);
	}
	private void initView(){
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		
		listView = (ListView)findViewById(R.id.fold_list);
		//设置数据适配器
		adapter = new FolderAdapter(this);
		listView.setAdapter(adapter);
		
		//添加子文件夹点击侦听，点击则进入子文件夹
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {   
	        	RingInfo info = list.get(position);
	        	// The encoded title plus a separator gives the subfolder URL, e.g.
	        	// ".../ringtone_lib/" and "Pop Songs" give ".../ringtone_lib/Pop%20Songs/".
	        	String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				// 跳转到文件夹列表
				Intent intent = new Intent(MoreActivity.this,MoreFileActivity.class);						
				intent.putExtra("cur_url_dir", strUrl);
				MoreActivity.this.startActivity(intent);
	            }
	        });
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout); 
		layout.addView(adView); 
		adView.loadAd(new AdRequest());
	}
	
	private int getSize(){
		return list !=null ? list.size():0;
	}
	/**
	 * Returns null for any index outside the list, such as -1 or size(), and getView then leaves
	 * the row unbound.
	 */
	private RingInfo getElement(int pos){		
		return (list !=null) && pos >-1 && pos < list.size() ? list.get(pos) : null;
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
        TextView tv_title;//名称    
        TextView tv_time;//数量      
        TextView tv_filesize;
        ImageView iv_ico;
    }
	class FolderAdapter extends BaseAdapter {
		private Context context;//上下文
		public FolderAdapter(Context c) {
			context =c;		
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
		public View getView(int position, View convertView, ViewGroup parent) {				
			ViewHolder holder;
			// A null convertView means there is no row to recycle, so a new one is inflated and
			// its holder is stored.
			if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;				
						holder = new ViewHolder();
						convertView = inflater.inflate(R.layout.net_folder_item, null);
						holder.tv_title =(TextView)convertView.findViewById(R.id.tv_title);
						holder.tv_time =(TextView)convertView.findViewById(R.id.tv_time);
						holder.iv_ico =(ImageView)convertView.findViewById(R.id.iv);
						convertView.setTag(holder);

			} else {
					holder = (ViewHolder) convertView.getTag();
			}
			RingInfo info = getElement(position);
			
			if (info!=null){
				if (info.getType() == RingInfo.TYPE_FOLDER){
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				}
				holder.tv_title.setText(info.getTitle());
				// Shows the folder's entry count in brackets, e.g. a sum of 12 appears as "(12)".
				holder.tv_time.setText("("+info.getSum()+")");
			}
			return convertView;
		}

	}
	/**
	 * Returns null on any failure, and getList treats null as a network error.
	 */
	private InputStream readXMLFromInternet(String strURL) {
			
		InputStream is = null;
		try {
			Log.i(TAG, "readxml: strURL="+strURL);
			URL url = new URL(strURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			// Sends the request. For an error status, getInputStream then throws an IOException,
			// which the catch below turns into a null result.
			conn.getResponseCode();
			is = conn.getInputStream();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	private ArrayList<RingInfo> getList(String strPathURL){
		// Runs on the AsyncRefresh thread and reads into a list of its own, which onPostExecute
		// puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// Message 0 asks the UI thread to redraw the list before the download starts.
		handler.obtainMessage(0).sendToTarget();
		// Every folder has its own index at "index1.xml" under its URL.
		InputStream is = readXMLFromInternet(strPathURL + "index1.xml");	
		
		try {

			if (is != null) {			
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));	
				if (null != br) {					
					String strLine = "";		
					while ((strLine = br.readLine()) != null) {
						//文件夹
						if (strLine.contains("<FileSum>")) {
							Matcher matcher = Definition										
									.RegMatchSplit(strLine,
											".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if (matcher != null && matcher.find()) {
								
								RingInfo info = new RingInfo();
								if (3 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									// A non-numeric count throws here. The outer catch then stops
									// reading and shows the toast, but the entries parsed so far
									// are still returned.
									info.setSum(Integer.parseInt(matcher.group(3)));
									newList.add(info);
									Log.i(TAG,"name="+matcher.group(1)+", sum="+matcher.group(3));
								}
							}
						//文件
						} else {
							// All other lines are read as files and need name, Type, FileSize and
							// Duration in that order. A line that does not match is skipped.
							Matcher matcher = Definition										
							.RegMatchSplit(strLine,
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if (matcher != null && matcher.find()) {
								
								RingInfo info = new RingInfo();
								if (4 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FILE);
									info.setSize(Long.parseLong(matcher.group(3)));
									info.setTime(Integer.parseInt(matcher.group(4)));
									newList.add(info);
									Log.i(TAG,"name="+matcher.group(1)+", size="+matcher.group(3)+", time="+matcher.group(4));
								}
							}    												
						}							
					}																							
					br.close();
				} 
			}else{
				// There is no stream, so the toast is shown and the empty list returned here
				// clears the screen in onPostExecute.
				handler.obtainMessage(3).sendToTarget();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		} finally {
			// Closes the raw stream whether parsing finished or threw.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns the parsed entries, which may be only part of the index or empty after an error.
		return newList;
	
		
	}
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume called bFirst = " + bFirst);
		// The first resume is skipped because onCreate has already started a load. Later resumes,
		// such as returning from a subfolder, reload the list, unless onCreate found no network and
		// set up no views.
		if (bFirst){
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1" + bFirst);
		} else if (listView != null){
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
			Log.v(TAG, "onResume called bFirst = 2 " + bFirst);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops the download while the screen is paused. A cancelled task does not run
		// onPostExecute, so the dialog is dismissed here.
		if (refreshTask != null && refreshTask.isCancelled() == false){
			refreshTask.cancel(true);
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}
	
	/**
	 * Holds only the latest load, because each reload replaces it; onPause therefore cancels only
	 * that one.
	 */
	AsyncRefresh refreshTask = null;
	
	/**
	 * Raw AsyncTask: the single parameter is the folder URL string and the result is the ArrayList
	 * built by getList.
	 */
	class AsyncRefresh extends AsyncTask{

		@Override
		protected void onPreExecute() {
			if (pdg!=null)
				pdg.show();		
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, so swapping the list contents cannot overlap with the adapter
			// reading it.
			list.clear();
			list.addAll((ArrayList<RingInfo>) result);
			adapter.notifyDataSetChanged();
			if (pdg!=null)
				pdg.dismiss();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Only the first parameter is used, as the folder URL to load.
			String strURL = (String)params[0];	
			return getList(strURL);
		}
		
	}
	/**
	 * The back key goes to DialogUtil.quitSystem and returns true, so the default back handling
	 * does not run. Other keys fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogUtil.quitSystem(this);			
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
}
