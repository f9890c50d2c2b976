/*
 * Browses a remote ringtone library one folder at a time. An AsyncRefresh task fetches the
 * folder's index1.xml and parses each line into a folder or file entry. It hands the entries to
 * the main-thread handler, which swaps them into the list behind the ListView. Tapping a folder
 * row starts a new instance of this activity with the child URL in the cur_url_dir extra, so
 * deeper folders form a stack of activities. A file row can stream a preview through the shared
 * MediaPlayer or be downloaded by downTask to external storage, with a polling thread reporting
 * progress. Background threads post message codes, and handleMessage turns them into dialog and
 * list changes.
 */
package com.valnoTro;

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
	
	private final static String TAG = "MoreFileActivity";
	
	/**
	 * Shared by every preview. It is created lazily on audit's worker thread and released and
	 * nulled in onStop, so audit builds a new one after the activity stops.
	 */
	private MediaPlayer previewPlayer;
	private ProgressDialog pdg;							//下载及扫描目录等进度显示框；
	/**
	 * Shown while a preview buffers and plays. Its stop button stops and resets previewPlayer, and
	 * CHANGE_STREAMING_TEXT replaces its message once the player is prepared.
	 */
	private ProgressDialog mStreamingProgressDlg;
	
    private ListView listView;
    private FileAdapter adapter;
    
    private String strURLPath;                          //当前目录URL;
    private boolean bFirst = true;                      //第一次进入生成View时不进行刷新;

    /**
     * The polling thread sets it when it starts, and Back and onStop clear it. It is volatile
     * because the polling thread reads it while the main thread writes it. Clearing it is what
     * makes the poll loop call stopRun.
     */
    private volatile boolean bInDownload = false;
    
    /**
     * The list the adapter shows. It is changed only in REFRESH_LIST on the main thread, and the
     * click listeners read it by row position.
     */
    private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
        
    /** 显示 提示框 进度条  */
    public static final int SHOW_DIALOGPROGRESS = 1232;
    /** 隐藏 提示框   */
    public static final int HIDE_DIALOGPROGRESS = 1233;
    /** 更新下载进度  */
    public static final int UPDATE_PROGRESS = 1234;
    /** 下载或更新列表过程中 发生错误 */
    public static final int ERROR = 1235;
    /** 下载完毕   */
    public static final int DOWNLOAD_FINSHED = 1236;
    /**   在线播放时 更新缓冲框文字  */
    public static final int CHANGE_STREAMING_TEXT = 1237;
    /**
     * Posted by downTask before it starts, to show the dialog with the download title.
     */
    public static final int BEGIN_DOWNLOAD = 1238;
    /**
     * Carries the parsed entries in msg.obj. AsyncRefresh posts it only when getList finished
     * without an exception.
     */
    public static final int REFRESH_LIST = 1231;

    public static final String URL_ROOT = "http://ringtones.example/ringtone_lib/";

    /**
     * Background code posts these codes rather than touching pdg or the list itself, so every
     * dialog and list change happens on the main thread.
     */
    private Handler handler = new Handler(){                 //更新 ListView及ProgressDialog;
		@Override
		public void handleMessage(Message msg) {			
			switch(msg.what){
			case HIDE_DIALOGPROGRESS:                       //隐藏进度框;
				pdg.dismiss();
				break;
			case SHOW_DIALOGPROGRESS:
				pdg.show();
				break;
			case UPDATE_PROGRESS:                           //更新进度框
				// The percent arrives boxed as an Integer, so a value of 42 is shown as the bare
				// text 42.
				pdg.setMessage(((Integer)msg.obj).toString());
				pdg.show();
				break;
			case ERROR:                                     //发生错误，提示
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			case DOWNLOAD_FINSHED:                          //下载完毕,通知媒体库扫描新文件;
				// Scans the whole download folder, the same folder the download button builds its
				// destination in, rather than the single file.
				String storagePath = Environment.getExternalStorageDirectory() + File.separator + 
				Definition.RINGWALL_ROOT_DIRECTORY + File.separator + getPackageName() + File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;
				Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
				i.setData(Uri.fromFile(new File(storagePath))); 
				sendBroadcast(i);
				pdg.dismiss();  
				break;
			case CHANGE_STREAMING_TEXT:
				mStreamingProgressDlg.setMessage(
                        (String) msg.obj);
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			case REFRESH_LIST:
				// getList reads into a list of its own, so the adapter never sees a half-filled
				// list: the entries replace it here, on the main thread.
				if(listView != null){
					list.clear();
					list.addAll((ArrayList<RingInfo>) msg.obj);
					listView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}
				break;	
			}
		}  	
      };                           
      
    /**
     * Kept so onStop can cancel a refresh still running. onCreate and each later onResume replace
     * it with a new task, since an AsyncTask can execute only once.
     */
    private AsyncRefresh refreshTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		  //如果没网络，必须先开启网络	    
        if (NetworkUtil.isNetworkAvailable(getApplicationContext()) == false) { 
            DialogUtil.showFinalAlert(this, 
                    R.drawable.ic_launcher, 
                    getString(R.string.alert_tip_title), 
                    getString(R.string.no_network_msg),
                    getString(R.string.alert_ok_button));
        } else {
            // Child folders arrive through this extra. The first launch has none and starts at
            // URL_ROOT.
            strURLPath = getIntent().getStringExtra("cur_url_dir");
            if(strURLPath == null){
                strURLPath = URL_ROOT;
            }            
    		initView();
            //打开线程，扫描目录;
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);
        }
	}
	
	/**
	 * 初始化
	 */
	private void initData() throws IOException{
        getList(strURLPath);
	}
	
	/**
	 * Must run before any refresh, because the handler and AsyncRefresh use the pdg and adapter
	 * created here.
	 */
	private void initView(){
        pdg = new ProgressDialog(this);    
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        pdg.setIndeterminate(true);     
        
        listView = (ListView)findViewById(R.id.fold_list);       	
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);  	        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strUrl;
                RingInfo info = list.get(position);
                // File rows ignore taps on the row itself; they act only through their preview and
                // download buttons.
                if(info.getType() == RingInfo.TYPE_FILE){
                    return;
                }
                // A folder titled Pop under a URL ending in lib/ becomes lib/Pop/, since the
                // separator on Android is '/'. The trailing separator lets getList append
                // index1.xml directly.
                strUrl = strURLPath + info.getTitle() + File.separatorChar;
		        Intent intent = new Intent(MoreFileActivity.this, MoreFileActivity.class);
		        intent.putExtra("cur_url_dir", strUrl);
		        MoreFileActivity.this.startActivity(intent);
			}        	
        });
        
        //在线试听按钮框及初始化;
        mStreamingProgressDlg = new ProgressDialog(this);
        mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
        mStreamingProgressDlg.setIndeterminate(true);
        mStreamingProgressDlg.setCancelable(true);
        mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                if(previewPlayer != null){
                    previewPlayer.stop();  
                    previewPlayer.reset();
                }
            }
        });        
        
    //广告窗口;
    AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
    layout.addView(adView);
    adView.loadAd(new AdRequest());
	}
    /**
     * Serves as the adapter's count; a null list counts as empty.
     */
    private int getSize() {
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    /**
     * Compares canonical paths, so a name with .. that leaves dir fails the prefix test. With dir
     * /sd/app/download, the file /sd/app/download/../a.mp3 resolves to /sd/app/a.mp3 and returns
     * false. The appended separator keeps a sibling such as download2 from matching. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for any position outside 0..size-1 instead of throwing, and getView then leaves
     * the row's contents as they are.
     */
    private RingInfo getElement(int pos) {
        if (list == null || pos <= -1 || pos >= list.size()) {
            return null;
        } else {
            return list.get(pos);
        }
    }
    
    /**
     * Returns null on a bad URL, connect failure or HTTP error; getList then throws. The 10
     * second limit covers connecting only.
     */
    private InputStream readXMLFromInternet(String strURL){        
		Log.i(TAG, "readxml: strURL=" + strURL);
		HttpURLConnection cn = null;
		InputStream is = null;
		try{
			URL url = new URL(strURL);
			cn = (HttpURLConnection)url.openConnection();
			cn.setConnectTimeout(10000);  //10秒超时;
			// Asking for the response code sends the request. For a status of 400 or above,
			// getInputStream then throws, which leaves is null.
			cn.getResponseCode();
			is = cn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return is;
    }    
    /**
     * Returns a new list of the entries parsed from the folder's index, or throws IOException when
     * the index cannot be opened. AsyncRefresh calls it on its worker thread.
     */
    private ArrayList<RingInfo> getList(String strPathURL) throws IOException{
        // The list shown is read on the main thread, in REFRESH_LIST and the adapter, so the
        // entries go into a list of their own here. REFRESH_LIST puts them into the list shown.
        ArrayList<RingInfo> entries = new ArrayList<RingInfo>();

		//联网获取xml;
		// strPathURL must end with a separator. URL_ROOT does, and child URLs get one appended
		// when a row is clicked.
		String str = strPathURL + "index1.xml";
    	InputStream isr = readXMLFromInternet(str);
        Matcher matcher;
		if(isr != null){
			BufferedReader br;
			// Any exception, such as a non-numeric FileSum, FileSize or Duration, ends parsing,
			// and AsyncRefresh reports it as an error.
			try {
				// Reads the index as UTF-8, one entry per line. A line that matches neither
				// pattern adds nothing.
				br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
				if(br!=null){
				    String strLine;
				    while((strLine = br.readLine()) != null){
				        //首先匹配目录;
					    if(strLine.contains("<FileSum>")){
					        // Lines containing FileSum are directories. Group 3 is the entry
					        // count. The Type group is matched but type is always set to TYPE_FOLDER.
					        matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
					        if(matcher != null && matcher.find()){
	                            RingInfo info = new RingInfo();
					            if(3 == matcher.groupCount()){
					               info.setTitle(matcher.group(1));
					               info.setType(RingInfo.TYPE_FOLDER);
					               // For a line holding <name>Pop< ... <FileSum>12< the entry
					               // becomes folder Pop with sum 12.
					               info.setSum(Integer.parseInt(matcher.group(3)));
					               entries.add(info);
		                           Log.i(TAG, "name=" + matcher.group(1)+ ", sum=" + matcher.group(3));
					            }
					        }
					    } else {
					        // Any other line is tried as a file, with FileSize in group 3 and
					        // Duration in group 4. A line with <name>a.mp3< ... <FileSize>20480<
					        // ... <Duration>30< gives size 20480 and time 30.
					        matcher = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
                            if(matcher != null && matcher.find()){
                                RingInfo info = new RingInfo();
                                if(4 == matcher.groupCount()){
                                   info.setTitle(matcher.group(1));
                                   info.setType(RingInfo.TYPE_FILE);
                                   info.setSize(Long.parseLong(matcher.group(3)));
                                   info.setTime(Integer.parseInt(matcher.group(4)));
                                   entries.add(info);
                                   Log.i(TAG, "name=" + matcher.group(1)+ ", size=" + matcher.group(3)+ ", time=" + matcher.group(4));
                                }
                            }					        
					    }
					}
					br.close();
		        }
			}finally{
				try {
					if(isr != null){
					    isr.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			// A null stream becomes an exception carrying the index URL, so AsyncRefresh reports
			// an error instead of showing an empty folder.
			throw new IOException(str);
		}
        return entries;
    }
    
    
	@Override
	protected void onResume() {
       // onCreate already started a refresh, so the first resume skips it. Later resumes, such as
       // coming back from a child folder, load the folder again. listView stays null when onCreate
       // found no network, and then nothing refreshes.
       if(bFirst){
            bFirst = false;
        }else if(listView != null){
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);            
        }
		super.onResume();
	}


    /**
     * Streams strURL through previewPlayer. It shows the buffering dialog, then prepares and
     * starts the player on a new thread, because prepare blocks until enough data is buffered. The
     * prepared listener posts CHANGE_STREAMING_TEXT to show the playing text. Completion dismisses
     * the dialog and resets the player. Any exception dismisses the dialog and posts ERROR.
     */
    public void audit(final String strURL, final Context context){
        //set up progress dialog
        if (mStreamingProgressDlg == null) {
            mStreamingProgressDlg = new ProgressDialog(context);
            mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
            mStreamingProgressDlg.setIndeterminate(true);
            mStreamingProgressDlg.setCancelable(true);
            mStreamingProgressDlg.setButton(context.getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    if(previewPlayer != null){
                        previewPlayer.stop();  
                        previewPlayer.reset();
                    }
                }
            });    
        }
        // For .../pop/a.mp3 the title becomes a.mp3. A URL with no '/' keeps the whole string,
        // since lastIndexOf gives -1 and the substring starts at 0.
        String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
        mStreamingProgressDlg.setTitle(strFileName);
        mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
        mStreamingProgressDlg.show();
        new Thread(new Runnable(){
            public void run() {
                try{
                    if(previewPlayer == null){
                        previewPlayer = new MediaPlayer();
                    }           
                    // Needs an idle player. It is reset so it can be reused, also while a
                    // preview closed with Back still plays.
                    previewPlayer.reset();
                    previewPlayer.setDataSource(strURL);                 
                    previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            try{
                                mStreamingProgressDlg.dismiss();
                                previewPlayer.reset();
                            }catch(Exception e){
                                // ignored
                            }
                        }
                    });                     
                    
                    previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                        public void onPrepared(MediaPlayer mp) {
                            Log.i(TAG, "prepared...");
                            Message msg = new Message();
                            msg.what = CHANGE_STREAMING_TEXT;
                            msg.obj = context.getString(R.string.msg_playing);
                            handler.sendMessage(msg);
                        }
                    });            
                    previewPlayer.prepare();
                    previewPlayer.start();                                            
                }catch (Exception e){
                    e.printStackTrace();
                    mStreamingProgressDlg.dismiss();
                    handler.sendEmptyMessage(ERROR);
                }
            }
        }).start();
    }

    /**
     * Clearing bInDownload makes a running poll loop stop its download. The player is released and
     * nulled so the next preview creates a fresh one. The refresh is cancelled, and a cancelled
     * AsyncTask skips onPostExecute.
     */
    @Override
    protected void onStop() {
      bInDownload = false;   
      if(previewPlayer != null){
        if(previewPlayer.isPlaying()){
            previewPlayer.stop();
        }
        previewPlayer.release();
        previewPlayer = null;
      }
      if(refreshTask != null && refreshTask.isCancelled() == false){
          refreshTask.cancel(true);
      }
      
      super.onStop();
    }

    /**
     * 通知媒体库扫描指定文件
     */
    public void fileScan(String file) {
        Uri data = Uri.parse("file://"+ file);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first clears bInDownload, which stops a download in progress. If a progress dialog
        // is showing, Back only closes it and the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bInDownload = false;
            if(pdg != null && pdg.isShowing()){
                pdg.dismiss();
                return true;
            }else {
                super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }    
    /**
     * Reads rows from list through getSize and getElement, and recycles row views through
     * ViewHolder tags.
     */
    class FileAdapter extends BaseAdapter{
		private Context context;    
		public FileAdapter(Context c){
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				ViewHolder holder;
				// A new row is inflated and its child views are cached in a ViewHolder tag. A
				// recycled row reuses the cached views without looking them up again.
				if(convertView == null){
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.net_file_item, null);
					holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
					holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
					holder.tv_filesize = (TextView)convertView.findViewById(R.id.tv_filesize);
					holder.iv_ico = (ImageView)convertView.findViewById(R.id.iv);
					holder.btn_preview = (Button)convertView.findViewById(R.id.btn_preview);
					holder.btn_download = (Button)convertView.findViewById(R.id.btn_download);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}				
				RingInfo info = getElement(position);
				if(info != null){                    
				    if(info.getType() == RingInfo.TYPE_FILE){
				        holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
				    }
				    holder.tv_title.setText(info.getTitle());
				    holder.tv_time.setText(getString(R.string.item_times) + info.getTime() + "s");
				    holder.tv_filesize.setText(getString(R.string.item_length) + info.getSize());
				    //播放;
				    holder.btn_preview.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            RingInfo info = list.get(position);
                            String strURL = strURLPath + info.getTitle();
                            audit(strURL, MoreFileActivity.this);
                        }
				    });
				    //下载;
				    holder.btn_download.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // Each click makes a new downTask, since an AsyncTask runs only once.
                            // The array holds the source URL, destination path and temp folder, in
                            // the order doInBackground reads them.
                            downTask task = new downTask();
                            Object[] arrObjects = new Object[3];
                            RingInfo info = list.get(position);
                            String strnameOnly = info.getTitle();
                            arrObjects[0] = strURLPath + strnameOnly;  //src;
                            StringBuilder sbRoot = new StringBuilder();
                            sbRoot.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator).append(getPackageName()).append(File.separator);
                            StringBuilder sbDownload = new StringBuilder();
                            sbDownload.append(sbRoot).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator).append(strnameOnly);
                            File fDest = new File(sbDownload.toString());
                            // Refuses a title that would resolve outside the download folder, such
                            // as one containing ../, before any folder is created.
                            if(!isInsideDir(new File(sbRoot.toString(), Definition.RINGWALL_DOWNLOAD_DIRECTORY), fDest)){
                                Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if(fDest.getParentFile().exists() == false){
                                fDest.getParentFile().mkdirs();  //创建文件路径;
                            }
                            arrObjects[1] = sbDownload.toString();  //dest;                  
                            // An existing file is never overwritten; the user only gets a tip and
                            // no task starts.
                            if(fDest.exists()){
                                Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
                            } else {
                                StringBuilder sbTemp = new StringBuilder();
                                sbTemp.append(sbRoot).append(Definition.RINGWALL_TEMP).append(File.separator);
                                File fTemp = new File(sbTemp.toString());
                                if(!fTemp.exists()){
                                    fTemp.mkdirs();
                                }
                                arrObjects[2] = sbTemp.toString();  //temp;
                                task.execute(arrObjects);
                            }
                        }
                  
				    });
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
    
	}
    class ViewHolder{
		TextView tv_title;         //铃声名称;
		TextView tv_time;          //铃声时间;
		TextView tv_filesize;
		ImageView iv_ico;
		Button btn_preview;        //试听;
		Button btn_download;       //下载;
	} 
	
	/**
	 * Loads one folder off the main thread. doInBackground stores getList's entries and returns 0,
	 * or -1 on any exception. onPostExecute then posts REFRESH_LIST with those entries, or ERROR,
	 * and hides the dialog.
	 */
	class AsyncRefresh extends AsyncTask{
        /** The folder's entries as doInBackground read them, for REFRESH_LIST. */
        private ArrayList<RingInfo> entries;

        @Override
        protected void onPreExecute() {
            if(pdg != null){
                pdg.show();
            }
        }
        @Override
        protected synchronized void onPostExecute(Object result) {
            Log.i(TAG, "OnPostExecute=" + ((Integer)result).toString());
            if(0 == ((Integer)result).intValue()){
                handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
            }else {
                handler.sendEmptyMessage(ERROR);
            }            
            if(pdg!=null){
                pdg.dismiss();
            }                                          
        }
        @Override
        protected synchronized Object doInBackground(Object... params) {
            int res = 0;
            String strURL = (String)params[0];            
            try {
                entries = getList(strURL);
            } catch (Exception e) {
                e.printStackTrace();
                res = -1;
            }
            return res;
        }	    
	}

	/**
	 * doInBackground starts the download and a separate polling thread, then returns at once. So
	 * onPostExecute posts DOWNLOAD_FINSHED while the download may still be running, and the
	 * polling thread posts its own final message later.
	 */
	class downTask extends AsyncTask{
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(BEGIN_DOWNLOAD);
		}
		@Override
		protected void onPostExecute(Object result) {			
			handler.sendEmptyMessage(DOWNLOAD_FINSHED);			
		}
		
		/**
		 * Takes a plain int, so it does not override AsyncTask's varargs onProgressUpdate. The
		 * polling thread calls it directly, and it forwards the percent to the handler.
		 */
		protected void onProgressUpdate(int progres){
			Log.i(TAG, "progress=" + progres);
			Message msg = new Message();			
			msg.what = UPDATE_PROGRESS;
			msg.obj = Integer.valueOf(progres);
			handler.sendMessage(msg);			
			
		}
		
		@Override
		protected synchronized Object doInBackground(Object... params) {			
			String strURL = (String)params[0];
			final String strDest = (String)params[1];
			String strTemp = (String)params[2];

    		final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, strDest, strTemp);
    		multiDownload.start();//开启下载线程;
    		
    		//显示下载进度及更新;
    		Thread tdDownload = new Thread(new Runnable(){
    			public void run() {
    		    		bInDownload = true;
    		    		// Polls every 200 ms. The loop ends at 100 percent, when the download has
    		    		// ended short of it, or when bInDownload is cleared by Back or onStop, which
    		    		// calls stopRun. After the loop the scan runs, and the dialog hides, or shows
    		    		// the error when the download ended short. An interrupt posts ERROR and keeps
    		    		// polling.
    		    		while(multiDownload.getPercntInt() < 100 && multiDownload.isAlive()){   //下载完成时退出循环;
        		    		try {
        		    		    if(bInDownload){
                                    Thread.sleep(200);
                                    downTask.this.onProgressUpdate(multiDownload.getPercntInt());//调用onProgressUpdate(int progres)更新下载进度UI;
        		    		    }else {
        		    		        multiDownload.stopRun();
        		    		        break;   //取消下载时提前退出循环;
        		    		    }
        		    		} catch (InterruptedException e) {
        		    		    handler.sendEmptyMessage(ERROR);
        					}        		        
    		    		}
                    
                    MoreFileActivity.this.fileScan(strDest);
                    
                    // Stopping at 60 percent through Back clears bInDownload, so the dialog is
                    // hidden. A download thread that dies at 60 percent leaves bInDownload set, so
                    // ERROR is shown. Reaching 100 percent hides the dialog.
                    handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
    			}
    		});
    		tdDownload.start();  //启动更新线程;
			// The value only reaches onPostExecute, which does not read it.
			return true;
		}
	}
	
}
