/*
 * Browses a remote folder tree of audio files over HTTP and lets the user preview or download
 * them. For each folder, an AsyncRefresh task fetches and parses index1.xml off the UI thread,
 * then posts the entries as a REFRESH_LIST message; the handler copies them into the list that
 * FileAdapter reads. Tapping a folder row opens a new instance of this activity with the subfolder
 * URL in the "cur_url_dir" extra. File rows offer preview, which streams the URL through one
 * reused MediaPlayer, and download, which runs MultiDownloadNew under a downTask and a watcher
 * thread. All dialog changes go through the handler, and the volatile bInDownload flag is shared
 * by the watcher, the back key and onStop.
 */
package com.ixleRix;

import android.annotation.SuppressLint;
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The net_folder layout must contain the fold_list and ad_layout views that initView looks
        // up.
        setContentView(R.layout.net_folder);

        // With no network only the alert is shown. initView never runs, so listView, adapter and
        // pdg stay null, and the null checks in onResume, onStop and onKeyDown keep them unused.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
        {
            DialogUtil.showFinalAlert(this,
                    R.drawable.ic_launcher,
                    getString(R.string.alert_tip_title),
                    getString(R.string.no_network_msg),
                    getString(R.string.alert_ok_button));
        }
        else
        {
            // The folder-click listener sets this extra to a URL ending in a separator, so
            // index1.xml and file titles can be appended directly. The first screen has no extra
            // and starts at URL_ROOT.
            strURLPath = getIntent().getStringExtra("cur_url_dir");
            if (strURLPath == null)
            {
                strURLPath = URL_ROOT;
            }
            initView();

            // The first load starts here, and bFirst keeps the onResume that follows from starting
            // a second one.
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);

        }
    }

    private void initData() throws IOException
    {
        getList(strURLPath);
    }
    
    private void initView()
    {
        // pdg is the one progress dialog shared by the refresh, the download messages and the
        // ERROR message.
        this.pdg = new ProgressDialog(this);
        this.pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.pdg.setIndeterminate(true);
        listView = (ListView) findViewById(R.id.fold_list);
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);

        // Only folder rows react to a tap; file rows act through their preview and download
        // buttons.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
            {
                RingInfo info = list.get(position);
                if (info.getType() == RingInfo.TYPE_FILE)
                {
                    return;
                }
                // With strURLPath ending in "lib/" and the title "Classic", the child URL ends in
                // "lib/Classic/". This relies on File.separatorChar being '/', as it is on
                // Android.
                String strUrl = strURLPath + info.getTitle() + File.separatorChar;
                Intent intent = new Intent(MoreFileActivity.this, MoreFileActivity.class);
                intent.putExtra("cur_url_dir", strUrl);
                // Each folder level is its own activity on the back stack, so Back returns to the
                // parent folder's list.
                startActivity(intent);
            }
        });
     // init streaming progress dialog
        mStreamingProgressDlg = new ProgressDialog(this);
        // The dialog is built here, so audit finds it non-null and skips building its own.
        mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
        mStreamingProgressDlg.setIndeterminate(true);
        mStreamingProgressDlg.setCancelable(true);
        
        // The stop button halts and resets the player, which puts it back in the idle state that
        // the next preview's setDataSource needs.
        mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
          //停止监听
            public void onClick(DialogInterface dialog, int which) 
            {
                if (previewPlayer != null)
                {
                    previewPlayer.stop();// 停止通道的音频
                    previewPlayer.reset();
                }
            }
        });
        // A banner ad view is put into ad_layout and one ad request is made for each activity
        // instance.
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
    }

    /**
     * FileAdapter's item count, read from the list that the handler fills on the UI thread.
     */
    private int getSize()
    {
        if (this.list != null)
        {
            return this.list.size();
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Positions outside 0 to size-1 give null, which getView treats as a row with nothing to bind.
     */
    private RingInfo getElement(int pos)
    {
        if (this.list != null && pos >-1 && pos < this.list.size())
        {
            return this.list.get(pos);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Returns the response body stream, or null if opening or connecting fails in any way; getList
     * turns a null result into an IOException. Exceptions are only printed here.
     */
    private InputStream readXMLFromInternet(String strURL)
    {
        InputStream isr = null;

        Log.i(TAG, "readxml: strURL=" + strURL);
        try
        {
            URL url = new URL(strURL);
            HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setConnectTimeout(10000);//设置连接超时为10秒

            // The status code is read but not checked. For an HTTP error status, getInputStream
            // throws, and the catch turns that into a null result.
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
     * Returns the entries of the folder's index. A failed fetch or read throws, and so does a bad
     * number in a line, so the refresh reports it as an error. Each index line is parsed
     * on its own; a line with <FileSum> becomes a folder entry (TYPE_FOLDER), any other line needs
     * name, Type, FileSize and Duration tags in that order on one line to become a file entry
     * (TYPE_FILE). Lines that match neither are skipped.
     */
    private ArrayList<RingInfo> getList(String strPathURL) throws IOException
    {
        // The entries are read into a list of their own on a background thread. REFRESH_LIST puts
        // them into the adapter's list on the UI thread.
        ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
        // The folder URL already ends with a separator, so the index name is appended directly.
        InputStream isr = readXMLFromInternet(strPathURL + "index1.xml");
        
        BufferedReader br = null;
        try
        {
            if (isr != null)
            {
                br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
            }
            else
            {
                // The message carries the URL that failed. doInBackground catches the exception
                // and returns -1, which becomes an ERROR message.
                throw new IOException(strPathURL + "index1.xml");
            }
            String strLine = null;

            if (br != null)
            {
                while ((strLine = br.readLine()) != null)
                {
                    // A line counts as a folder by the <FileSum> tag alone; every other line is
                    // tried as a file.
                    if (strLine.contains("<FileSum>"))
                    {
                        // With this pattern, a line such as
                        // <name>Classic</name><Type>1</Type><FileSum>12</FileSum> yields the
                        // groups Classic, 1 and 12. Each lazy group stops at the next '<'. The
                        // Type group is captured but not used, because the entry's type follows
                        // from which tag the line has.
                        Matcher match = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
                        if (match != null)
                        {
                            if (match.find())
                            {
                                RingInfo info = new RingInfo();
                                // groupCount reports the pattern's group count, not what the line
                                // matched, so for this pattern it is 3 whenever the matcher uses
                                // it.
                                if (3 == match.groupCount())
                                {
                                    info.setTitle(match.group(1));
                                    info.setType(RingInfo.TYPE_FOLDER);
                                    // A NumberFormatException is not an IOException. It passes
                                    // through the finally and reaches doInBackground's catch of
                                    // Exception.
                                    info.setSum(Integer.parseInt(match.group(3)));
                                    entries.add(info);
                                    Log.i(TAG, "name=" + match.group(1) + ", sum=" + match.group(3));

                                }
                            }
                        }
                    }
                    else
                    {
                        // For example,
                        // <name>Rain.mp3</name><Type>0</Type><FileSize>20480</FileSize><Duration>30</Duration>
                        // gives size 20480 and time 30. A line with these tags in another order,
                        // or without Duration, does not match and is skipped.
                        Matcher match = Definition.RegMatchSplit(strLine, ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
                        if (match != null)
                        {
                            if (match.find())
                            {
                                RingInfo info = new RingInfo();
                                if (4 == match.groupCount())
                                {
                                    info.setTitle(match.group(1));
                                    info.setType(RingInfo.TYPE_FILE);
                                    info.setSize(Long.parseLong(match.group(3)));
                                    // The duration is read as whole seconds, which getView
                                    // displays with an "s" suffix.
                                    info.setTime(Integer.parseInt(match.group(4)));
                                    entries.add(info);
                                    
                                    Log.i(TAG, "name=" + match.group(1) + ", size="
                                            + match.group(3) + ", time=" + match.group(4));
                                }
                            }
                        }
                    }
                }
                // The finally also closes isr, which covers the paths where an exception skips
                // this line.
                br.close();
            }
        }
        finally
        {
            // This runs when a parse error is thrown too, so the HTTP stream is released either
            // way.
            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // An index with no matching lines gives an empty list. That still counts as success and
        // empties the shown list.
        return entries;
    }

    @Override
    //当activity再次得到焦点，本函数被调用  
    protected void onResume() 
    {
        // Each later return to this activity, such as finishing a child folder's activity, reloads
        // the folder. The first call is skipped because onCreate has already started a load.
        // Without network listView is null, so no reload happens.
        if (bFirst)
        {
            bFirst = false;
        }
        else if (listView != null)
        {
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);
        }
        super.onResume();
    }
    
    /**
     * strURL is the full file URL. The dialog title is the part after the last '/'; for example,
     * ".../Classic/Rain.mp3" shows "Rain.mp3".
     */
    public void audit(final String strURL, final Context context)
    {
        //创建进度条
        if (mStreamingProgressDlg == null)
        {
            // This only runs if initView has not built the dialog; the context's strings and stop
            // button match initView's.
            mStreamingProgressDlg = new ProgressDialog(context);
            mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
            mStreamingProgressDlg.setIndeterminate(true);
            mStreamingProgressDlg.setCancelable(true);
            
            mStreamingProgressDlg.setButton(context.getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
              //停止监听
                public void onClick(DialogInterface dialog, int which) {
                    if (previewPlayer != null)
                    {
                        previewPlayer.stop();// 停止通道的音频
                        previewPlayer.reset();
                    }
                }
            });
        }
        
        //取得文件名
        String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
        // For example, a URL ending in "/Classic/Rain.mp3" gives the title "Rain.mp3", and a URL
        // with no '/' is shown whole.
        mStreamingProgressDlg.setTitle(strFileName);//显示文件名
        mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));//显示播放状态
        // The dialog opens on the calling UI thread before the worker starts, and stays open until
        // completion, the stop button or an error.
        mStreamingProgressDlg.show();
        // prepare() blocks while the stream buffers, so the player runs on its own thread to keep
        // the UI responsive.
        new Thread(new Runnable() {
            public void run() {
                try {
                    //设置音频流
                    if (previewPlayer == null)
                    {
                        // The player is reused between previews. setDataSource needs it in the
                        // idle state, which reset() below restores (a preview closed with Back
                        // still plays). onStop releases it and sets it to null, so the next preview
                        // creates a new one.
                        previewPlayer = new MediaPlayer();
                    }
                    previewPlayer.reset();
                    // 设置数据源
                    previewPlayer.setDataSource(strURL);
                    // When playback ends, the dialog closes and the player is reset for the next
                    // preview; any exception from these calls is swallowed.
                    previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        //监听通道
                        public void onCompletion(MediaPlayer mediaPlayer) 
                        {
                            try {
                                mStreamingProgressDlg.dismiss();//解除 
                                previewPlayer.reset();          //重置  
                            } catch (Exception e) {

                            }
                        }
                    });
                    
                    // The text change is posted through the handler, so the dialog is updated by
                    // the handler's thread.
                    previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            Log.i(TAG, "prepared...");
                            Message msg = new Message();
                            msg.what = CHANGE_STREAMING_TEXT;
                            msg.obj = context.getString(R.string.msg_playing);
                            handler.sendMessage(msg);
                        }
                    });
                    // The synchronous prepare returns once enough of the stream is buffered, and
                    // start then begins playback.
                    previewPlayer.prepare();
                    previewPlayer.start();//播放
                } catch (Exception e) {
                    e.printStackTrace();
                    mStreamingProgressDlg.dismiss();
                    handler.sendEmptyMessage(ERROR);
                }
            }//run  
        }).start();
    }

    // 当activity退出的时候执行函数中的代码  
    @Override
    protected void onStop()
    {
        // Clearing the flag makes a running download watcher call stopRun on its download and
        // leave its loop.
        bInDownload = false;
        if (previewPlayer != null)
        {
            if ( previewPlayer.isPlaying())
            {
                previewPlayer.stop();// 停止通道的音频
            }
            // release frees the player, and nulling the field makes the next audit create a new
            // one.
            previewPlayer.release();//释放通道  
            previewPlayer = null;
        }
        //取消异步刷新任务
        if (refreshTask != null 
                && refreshTask.isCancelled() == false)
        {
            // cancel(true) interrupts the background thread. AsyncTask does not call onPostExecute
            // for a cancelled task, so no list update follows from it.
            refreshTask.cancel(true);
        }
        super.onStop();
    }
    
    /**
     * Raw AsyncTask: params[0] is the folder URL, and the result is an Integer, 0 on success or -1
     * on any exception.
     */
    class AsyncRefresh extends AsyncTask
    {
        /** The folder's entries as doInBackground read them, for REFRESH_LIST. */
        private ArrayList<RingInfo> entries;

        @Override
        protected void onPreExecute()
        {
            if (pdg != null)
            {
                pdg.show();
            }
        }

        @Override
        protected synchronized void onPostExecute(Object result) 
        {
            Log.i(TAG, "OnPostExecute=" + ((Integer)result).toString());
            
            // The entries travel as the message object, and the handler copies them into list on
            // the UI thread, so list is only changed there.
            if (((Integer)result).intValue() == 0)
            {
                // notify to refresh list
                handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
            }
            else
            {
                // The message is handled after this method returns, so the dismiss below runs
                // first and the error text then appears in pdg shown again.
                handler.sendEmptyMessage(ERROR);
            }
            if (pdg != null)
            {
                pdg.dismiss();
            }
        }

        @Override
        protected synchronized Object doInBackground(Object... params) {
            int res = 0;
            String strURL = (String)params[0];
            
            try
            {
                // This field is written here and read in onPostExecute; AsyncTask runs the two in
                // that order.
                entries = getList(strURL);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                res = -1;
            }

            
            return res;
        }
        
    }
    
    /**
     * Reads the activity's list only through getSize and getElement, which bounds-check it.
     */
    class FileAdapter extends BaseAdapter
    {
        private Context context;
        
        public FileAdapter(Context context)
        {
            this.context = context;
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
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            try
            {
                ViewHolder holder;
                // A new row is inflated once and its child views are cached in the tag. A recycled
                // row reuses that holder, so findViewById is not repeated.
                if (convertView == null)
                {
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
                } 
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }
                RingInfo info = getElement(position);
                if (info != null)
                {
                    if (info.getType() == RingInfo.TYPE_FILE)
                    {
                        // Only file rows get the ico_ring icon; other rows keep the icon the row
                        // already has.
                        holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
                    }
                    holder.tv_title.setText(info.getTitle());
                    // Values are shown raw; for example, a time of 30 shows the item_times text
                    // followed by "30s".
                    holder.tv_time.setText(getString(R.string.item_times) + info.getTime() + "s");
                    holder.tv_filesize.setText(getString(R.string.item_length) + info.getSize());
                    
                    // The listeners are set again on each bind because a recycled row may now
                    // stand for another position, captured here as final.
                    holder.btn_preview.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v)
                        {
                            RingInfo info = list.get(position);
                            // For example, a folder URL ending in "lib/Classic/" and the title
                            // "Rain.mp3" give a URL ending in "lib/Classic/Rain.mp3".
                            String strURL = strURLPath + info.getTitle();
                            audit(strURL, MoreFileActivity.this);
                        }
                    });
                    holder.btn_download.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // A new task is made for each click, because an AsyncTask instance can
                            // execute only once.
                            downTask task = new downTask();
                            Object[] arrObjects = new Object[3];
                            String strnameOnly = list.get(position).getTitle();
                            arrObjects[0] = strURLPath + strnameOnly;
                            StringBuilder sbRoot = new StringBuilder();
                            sbRoot.append(Environment.getExternalStorageDirectory());
                            // sbRoot is the external storage path, then RINGWALL_ROOT_DIRECTORY,
                            // then this package's name, each followed by a separator. The download
                            // and temp folders are made under it.
                            sbRoot.append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator);
                            sbRoot.append(getPackageName()).append(File.separator);
                            StringBuilder sbDownload = new StringBuilder();
                            sbDownload.append(sbRoot).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator);
                            sbDownload.append(strnameOnly);
                            File fDest = new File(sbDownload.toString());
                            File fDownloadDir = new File(sbRoot.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY);
                            // The title comes from the remote index. A name with ".." segments
                            // could resolve outside the download folder, so such a destination is
                            // refused with the msg_error toast.
                            if (!isInsideFolder(fDownloadDir, fDest))
                            {
                                Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (!fDest.getParentFile().exists())
                            {
                                // Creates the download folder the first time a file is saved.
                                fDest.getParentFile().mkdirs();
                            }
                            arrObjects[1] = sbDownload.toString();
                            // An existing file of the same name is not downloaded again; the user
                            // only gets the tip toast.
                            if (fDest.exists())
                            {
                                Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                StringBuilder sbTemp = new StringBuilder();
                                sbTemp.append(sbRoot).append(Definition.RINGWALL_TEMP).append(File.separator);
                                File fTemp = new File(sbTemp.toString());
                                if (!fTemp.exists())
                                {
                                    fTemp.mkdirs();
                                }
                                // The temp folder is passed to MultiDownloadNew as its third
                                // argument.
                                arrObjects[2] = sbTemp.toString();
                                //start download
                                task.execute(arrObjects);
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return convertView;
        }
        
    }
    class ViewHolder 
    {
        public TextView tv_title;
        public TextView tv_time;
        public TextView tv_filesize;
        public ImageView iv_ico;
        public Button btn_preview;
        public Button btn_download;
    }
    private static final String TAG = "MoreFileActivity";
    private String strURLPath;
    private ListView listView;
    private FileAdapter adapter;
    private ProgressDialog pdg;
    /**
     * Cleared by the first onResume, so only later resumes reload the list.
     */
    private boolean bFirst = true;
    /**
     * Volatile because the UI thread writes it (back key, onStop) and the watcher thread reads it
     * in its polling loop.
     */
    private volatile boolean bInDownload = false;
    /**
     * Changed only by the REFRESH_LIST handler on the UI thread; the adapter reads it on the same
     * thread.
     */
    private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
    private AsyncRefresh refreshTask = null;
    /**
     * Root folder URL; it ends with '/' like every folder URL built from it.
     */
    public static final String URL_ROOT = "http://www.ringtones.example/ringtone_lib/";
    /**
     * The what codes for the handler's messages; each value is distinct so the switch can tell
     * them apart.
     */
    public final static int REFRESH_LIST = 1231;
    public final static int SHOW_DIALOGPROGRESS = 1232;
    public final static int HIDE_DIALOGPROGRESS = 1233;
    public final static int UPDATE_PROGRESS = 1234;
    public final static int ERROR = 1235;
    public final static int DOWNLOAD_FINSHED = 1236;
    public final static int CHANGE_STREAMING_TEXT = 1237;
    public final static int BEGIN_DOWNLOAD = 1238;
    private ProgressDialog mStreamingProgressDlg;//缓冲进度条  
    private MediaPlayer previewPlayer;
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) 
        {
            switch(msg.what)
            {
                case REFRESH_LIST:
                    if (listView != null)
                    {
                        // Puts the entries the loader read into the list, and hides the list while
                        // the adapter reloads.
                        list.clear();
                        list.addAll((ArrayList<RingInfo>) msg.obj);
                        listView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
                case SHOW_DIALOGPROGRESS:
                    pdg.show();
                    break;
                case HIDE_DIALOGPROGRESS:
                    pdg.dismiss();
                    break;
                case UPDATE_PROGRESS:
                    // The dialog text becomes the bare number, so a value of 45 shows "45".
                    pdg.setMessage(((Integer)msg.obj).toString());
                    pdg.show();
                    break;
                case ERROR:
                    pdg.setMessage(getString(R.string.msg_error));
                    pdg.show();
                    break;
                case DOWNLOAD_FINSHED:
                    // doInBackground returns right after starting the watcher, so this arrives
                    // early in the download. The dialog closed here reopens with the next
                    // UPDATE_PROGRESS.
                    String strDownloadPath = Environment.getExternalStorageDirectory() + File.separator + Definition.RINGWALL_ROOT_DIRECTORY + File.separator  
                    + getPackageName() + File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                    // Asks the media scanner to scan the download folder.
                    intent.setData(Uri.fromFile(new File(strDownloadPath)));
                    sendBroadcast(intent);


                    pdg.dismiss();
                    break;
                case CHANGE_STREAMING_TEXT:
                {
                    mStreamingProgressDlg.setMessage((String)msg.obj);
                }
                    break;
                case BEGIN_DOWNLOAD:
                    pdg.setMessage(getString(R.string.title_download));
                    pdg.show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Canonical paths resolve ".." segments and links. The appended separator keeps a sibling such
     * as "download2" from passing as inside "download". An IOException counts as outside, so the
     * download is refused.
     */
    private static boolean isInsideFolder(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public void fileScan(String file) {
        Uri data = Uri.parse("file://" + file);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    /**
     * Raw AsyncTask: params are the file URL, the destination file path and the temp folder path.
     */
    class downTask extends AsyncTask
    {
        @Override
        protected void onPreExecute() 
        {
            // onPreExecute runs on the UI thread; BEGIN_DOWNLOAD shows pdg with the title_download
            // text.
            handler.sendEmptyMessage(BEGIN_DOWNLOAD);
        }
        
        @Override
        protected void onPostExecute(Object result) 
        {
            handler.sendEmptyMessage(DOWNLOAD_FINSHED);
        }
        
        // called directly from the download watcher thread
        protected void onProgressUpdate(int percent)
        {
            Log.i(TAG, "progress=" + percent);
            // The percent is posted instead of set on pdg directly, because the caller is the
            // watcher thread.
            Message msg = new Message();
            msg.what = UPDATE_PROGRESS;
            msg.obj = percent;
            handler.sendMessage(msg);
        }

        @Override
        protected synchronized Object doInBackground(Object... params)
        {
            String strURL = (String)params[0];
            final String strDest = (String)params[1];
            String strTemp = (String)params[2];

            final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, strDest, strTemp);
            // start() begins the transfer, and the watcher below follows it through getPercntInt
            // and isAlive.
            multiDownload.start();
            
            Thread tdDownload = new Thread(new Runnable() {

                @Override
                public void run() {
                    bInDownload = true;
                    // Polls every 200 ms until the download reports 100 percent or has ended short
                    // of it, which shows the error. A cleared
                    // bInDownload (back key or onStop) stops the download and leaves the loop. An
                    // interrupt posts ERROR and keeps polling.
                    while (true)
                    {
                        if (multiDownload.getPercntInt() < 100 && multiDownload.isAlive())
                        {
                            try 
                            {
                                if (bInDownload != false)
                                {
                                    Thread.sleep(200);
                                    onProgressUpdate(multiDownload.getPercntInt());
                                }
                                else
                                {
                                    //if download has not finished, user quit
                                    multiDownload.stopRun();
                                    break; 
                                }
                            } catch (InterruptedException e) 
                            {
                                handler.sendEmptyMessage(ERROR);
                            }
                         }
                        else
                        {
                            break;
                        }
                    }
  
                    //refresh audio database
                    fileScan(strDest);
                    // Back during the download clears the flag, which gives HIDE_DIALOGPROGRESS;
                    // reaching 100 also gives HIDE_DIALOGPROGRESS. Ending at 60 while the flag is
                    // still set gives ERROR.
                    handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
                }});
            
            tdDownload.start();

            // Returns at once while the watcher keeps running; onPostExecute ignores the value.
            return true;
        }
        
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        switch(keyCode)
        { 
            case KeyEvent.KEYCODE_BACK: // 监听按键  
                // Back always clears the flag, which stops a running download. If pdg is showing,
                // it is closed and the key is consumed; otherwise the default handling runs, which
                // finishes the activity.
                bInDownload = false;
                if (pdg != null && pdg.isShowing())
                {
                    pdg.dismiss();
                    return true;
                }
                else
                {
                    super.onKeyDown(keyCode, event);
                }
                break;
        }  
        return super.onKeyDown(keyCode, event);  
    }  
    
}
