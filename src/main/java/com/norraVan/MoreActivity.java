/*
 * Lists the folders of a remote ringtone library directory and opens MoreFileActivity for the
 * folder the user taps. onCreate takes the directory URL from the "cur_url_dir" extra, or the
 * library root, builds the list and starts AsyncRefresh. AsyncRefresh calls getList on a worker
 * thread, where index1.xml is downloaded and parsed line by line into RingInfo entries. The
 * entries then replace the shared list on the UI thread, where FolderAdapter reads them. A Handler
 * lets the worker thread ask for a list refresh or an error toast, onResume reloads on every
 * resume after the first, onPause cancels a running load, and the back key quits through
 * DialogUtil.
 */
package com.norraVan;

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
	private final static String TAG = "MoreActivity";
	private final static int NUMPERPAGE = 10;
	/**
	 * Directory URLs must end with a separator, because getList appends "index1.xml" and item
	 * clicks append an encoded folder name plus a separator.
	 */
	public final static String URL_ROOT = "http://ringtones.example/ringtone_lib/";
	/**
	 * Stays true until the first onResume, which separates the resume right after onCreate from
	 * later ones.
	 */
	private boolean bFirst = true;
	private FolderAdapter adapter;
	private ListView listView;
	private String strURLPath;	
	/**
	 * Shared by the adapter (through getSize and getElement) and by AsyncRefresh, which replaces
	 * its contents only in onPostExecute on the UI thread.
	 */
	private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	private ProgressDialog pdg;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.net_folder);
		setTitle(R.string.tab_more_title);
		
		// With no network only the alert is shown, so listView stays null and strURLPath is never
		// set, and onResume's null check then skips reloading.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			DialogUtil.showFinalAlert(this,
	  				R.drawable.ic_launcher, 
	  				getString(R.string.alert_tip_title),
	  				getString(R.string.no_network_msg), 
	  				getString(R.string.alert_ok_button));
		} else {
			Intent bundleIntent = getIntent();
			if (bundleIntent != null) {
				strURLPath = bundleIntent.getStringExtra("cur_url_dir");
			}
			// A missing intent or a missing extra both fall back to the library root.
			if (strURLPath == null) {
				strURLPath = URL_ROOT;
			}
			
			initView();
			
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
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Row positions index straight into list, since getCount is list.size() and
				// getItemId returns the position.
				RingInfo info = list.get(position);
				// For example, strURLPath ".../ringtone_lib/" and title "Pop Hits" give
				// ".../ringtone_lib/Pop%20Hits/", because Uri.encode turns the space into %20.
				String strUrl = strURLPath + Uri.encode(info.getTitle()) + File.separatorChar;
				
				Intent intent = new Intent(MoreActivity.this, MoreFileActivity.class);			 
				intent.putExtra("cur_url_dir", strUrl);
				MoreActivity.this.startActivity(intent);				
			}
		});
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}
	   
	private int getSize() {
		return list != null ? list.size() : 0;
	}

	/**
	 * Returns null for any position outside the list, and getView then leaves the row's text
	 * unchanged.
	 */
	private RingInfo getElement(int pos) {
		return list != null && pos > -1 && pos < list.size() ? list.get(pos) : null;
	}	
	
	/**
	 * The Handler is created with the activity, on the UI thread, so messages sent from the worker
	 * thread run there. Code 0 refreshes the list, 1 shows the spinner, 2 dismisses it and 3 shows
	 * the network error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listView != null) MoreActivity.this.listView.post(new Runnable() {
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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
				Toast.makeText(MoreActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
	};	
    
	/**
	 * Returns null instead of throwing on any failure, such as a malformed URL or a connection
	 * that takes longer than the 10 second timeout. Callers treat null as a network error.
	 */
	private InputStream readXMLFromInternet(String strURL) {
		Log.i(TAG, "readxml: strURL="+strURL);

		InputStream isr = null;
		
        try {        	
            URL url = new URL(strURL);
            
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(10000);
            httpConn.setInstanceFollowRedirects(true);
            
            // Sends the request and waits for the status, which is ignored. For HttpURLConnection
            // an error status makes getInputStream throw, so null is returned.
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
	 * Each entry must sit on one line. A line containing <FileSum> is parsed as a folder and any
	 * other line as a file with size and duration, while lines matching neither pattern are
	 * skipped. For example, "<name>Pop<...<Type>0<...<FileSum>12<" becomes folder "Pop" with sum
	 * 12. The captured Type text is not used, because the type comes from which pattern matched.
	 */
	private ArrayList<RingInfo> getList(String strPathURL) {
		// getList runs on the AsyncTask worker thread, so it reads into a list of its own, which
		// onPostExecute puts into the adapter's list on the UI thread.
		ArrayList<RingInfo> newList = new ArrayList<RingInfo>();
		// update list view
		handler.obtainMessage(0).sendToTarget();
		
		InputStream isr = readXMLFromInternet(strPathURL+"index1.xml");
		try {
			BufferedReader br = null;
			
			if (isr != null) {
				br = new BufferedReader(new InputStreamReader(isr, "utf-8"));

				if (br != null) {
					String strLine = null;
					RingInfo info;
					while ((strLine=br.readLine()) != null) {
						
						if (strLine.contains("<FileSum>")) {//folder
							Matcher matcher = Definition.RegMatchSplit(strLine,
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
							if (matcher  != null && matcher.find()) {
								info = new RingInfo();
								if (3 == matcher.groupCount()) {
									info.setTitle(matcher.group(1));
									info.setType(RingInfo.TYPE_FOLDER);
									// A non-numeric count throws NumberFormatException, and the
									// outer catch stops reading, shows the toast and returns the
									// entries parsed so far.
									info.setSum(Integer.parseInt(matcher.group(3)));
									newList.add(info);
									Log.i(TAG, "name="+matcher.group(1)+", sum="+matcher.group(3));
								}
							}
						}
						else {
							Matcher matcher = Definition.RegMatchSplit(strLine,
									".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
							if (matcher  != null && matcher.find()) {
								info = new RingInfo();
								if (4 == matcher.groupCount()) {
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
			}
			else {
				// A null stream yields an empty list, so onPostExecute clears what was shown.
				handler.obtainMessage(3).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(3).sendToTarget();
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return newList;
	}
	AsyncRefresh refreshTask = null;
	/**
	 * Takes the directory URL as its only parameter and returns the ArrayList<RingInfo> built by
	 * getList.
	 */
	class AsyncRefresh extends AsyncTask {
		@Override
		protected void onPreExecute() {
			if(pdg != null){
				pdg.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			// Clearing and refilling happen together on the UI thread, so the adapter never sees a
			// half-filled list.
			list.clear();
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
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume called bFirst = "+bFirst);
		// onCreate has already started the first load, so only later resumes reload, for example
		// after returning from MoreFileActivity, and none when onCreate found no network and set
		// up no views.
		if(bFirst){
			bFirst = false;
			Log.v(TAG, "onResume called bFirst = 1"+bFirst);
		}
		else if(listView != null){			
			refreshTask = new AsyncRefresh();
			refreshTask.execute(strURLPath);
			Log.v(TAG, "onResume called bFirst = 2 "+bFirst);
		}
		super.onResume();
	}
	@Override
	protected void onPause() {	
		// A load still running when the activity pauses is cancelled, and the next resume starts a
		// new one. A cancelled load never reaches onPostExecute, so its dialog is dismissed here.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
			pdg.dismiss();
		}
		Log.v(TAG, "onPause called");
		super.onPause();
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		// Back is always consumed and handed to DialogUtil.quitSystem, and other keys get the
		// default handling.
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			DialogUtil.quitSystem(this);
			bHandled = true;	
		}
		else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;		
	}

	/**
	 * Stored as the row view's tag, so recycled rows reuse their looked-up child views instead of
	 * calling findViewById again.
	 */
	class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
	}

	class FolderAdapter extends BaseAdapter {
		private Context context;

		public FolderAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return MoreActivity.this.getSize();
		}

		@Override
		public Object getItem(int position) {
			return MoreActivity.this.getElement(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				holder = new ViewHolder();
				// Inflated without a parent, and a recycled convertView skips this step and takes
				// its holder from the tag.
				convertView = inflater.inflate(R.layout.net_folder_item,
						null);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RingInfo info = MoreActivity.this.getElement(position);
			
			if (info != null) {
				if (info.getType() == RingInfo.TYPE_FOLDER) {
					holder.iv_ico.setBackgroundResource(R.drawable.folder);
				}
				holder.tv_title.setText(info.getTitle());
				// Shows the folder's file count in parentheses, for example "(12)" for a sum of
				// 12.
				holder.tv_time.setText("("+info.getSum()+")");
			}

			return convertView;
		}
	}	
}
