/*
 * Browses a remote ringtone library one folder at a time. An AsyncRefresh task fetches the folder
 * URL's index1.xml, parses it line by line into folder and ringtone entries, and hands them to the
 * UI-thread handler, which swaps them into the list that FileAdapter shows. Tapping a folder opens
 * a new instance of this activity for the child URL, so the back stack follows the folder path.
 * Each ringtone row can stream a preview through a shared MediaPlayer on a worker thread, or
 * download into external storage through MultiDownloadNew while a second thread polls it.
 * Background work reports through the message codes below, and the volatile bInDownload flag lets
 * Back and onStop stop a running download.
 */
package com.PrivaTix;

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
    private static final String TAG = "MoreFileActivity";
    /**
     * Lets onResume skip its first call, because onCreate has already started the first refresh
     * for this folder.
     */
    private boolean bFirst = true;
    /**
     * Root folder URL, used when the launching intent names no folder. It ends with a slash, so
     * "index1.xml" and entry titles can be appended to it directly.
     */
    public static final String URL_ROOT = "http://www.ringtones.example/ringtone_lib/";

    /**
     * Message codes for handler. Only their distinctness matters; each one selects a branch in
     * handleMessage.
     */
    public static final int REFRESH_LIST = 1231;
    public static final int SHOW_DIALOGPROGRESS = 1232;
    public static final int HIDE_DIALOGPROGRESS = 1233;
    public static final int UPDATE_PROGRESS = 1234;
    public static final int ERROR = 1235;
    public static final int DOWNLOAD_FINSHED = 1236;
    public static final int CHANGE_STREAMING_TEXT = 1237;
    public static final int BEGIN_DOWNLOAD = 1238;

    private ProgressDialog mStreamingProgressDlg;
    /**
     * Written on the UI thread by onKeyDown and onStop and read by the download polling thread,
     * hence volatile. Clearing it makes the poller call stopRun and leave its loop.
     */
    private volatile boolean bInDownload = false;
    private MediaPlayer previewPlayer;

    private FileAdapter adapter;

    private ListView listView;

    /**
     * Backing data for FileAdapter. The shown code changes it only in the REFRESH_LIST branch on
     * the UI thread, so the adapter never sees it half-filled.
     */
    private ArrayList<RingInfo> list = new ArrayList<RingInfo>();
    /**
     * URL of the folder this activity shows, always ending with a separator so child names append
     * directly.
     */
    private String strURLPath;
    private ProgressDialog pdg;
    /**
     * Created during construction on the main thread, so every message, whether sent from
     * AsyncTask callbacks, the preview thread or the download poller, is handled on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case BEGIN_DOWNLOAD:
                    // Shown by downTask.onPreExecute before the download starts; UPDATE_PROGRESS
                    // later overwrites this text with the percentage.
                    pdg.setMessage(getString(R.string.title_download));
                    pdg.show();
                    break;
                case REFRESH_LIST:
                    if (listView != null) {
                        // The entries getList read on the background thread replace the list here,
                        // on the UI thread. The list is hidden and shown again around the notify.
                        list.clear();
                        list.addAll((ArrayList<RingInfo>) msg.obj);
                        listView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
                case CHANGE_STREAMING_TEXT:
                    // Sent by the preview player's prepared listener to replace the buffering text
                    // with the playing text.
                    mStreamingProgressDlg.setMessage(((String) msg.obj));
                    break;
                case SHOW_DIALOGPROGRESS:
                    pdg.show();
                    break;
                case HIDE_DIALOGPROGRESS:
                    pdg.dismiss();
                    break;
                case UPDATE_PROGRESS:
                    // msg.obj is the boxed percent from downTask.onProgressUpdate, so the dialog
                    // text is the bare number, for example "42". show() runs on every update, so
                    // the dialog reappears even after DOWNLOAD_FINSHED has dismissed it.
                    pdg.setMessage(((Integer) msg.obj).toString());
                    pdg.show();
                    break;
                case ERROR:
                    // The error text stays up until Back or another message dismisses pdg.
                    pdg.setMessage(getString(R.string.msg_error));
                    pdg.show();
                    break;
                case DOWNLOAD_FINSHED: {
                    // Builds the same download folder path that the download button builds
                    // (external storage, root directory, package name, download directory) and
                    // asks the media scanner to scan it.
                    String strRoot = Environment.getExternalStorageDirectory() + File.separator + Definition.RINGWALL_ROOT_DIRECTORY + File.separator + MoreFileActivity.this.getPackageName() + File.separator + Definition.RINGWALL_DOWNLOAD_DIRECTORY + File.separator;
                    Intent mIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mIntent.setData(Uri.fromFile(new File(strRoot)));
                    MoreFileActivity.this.sendBroadcast(mIntent);
                    // downTask.doInBackground returns as soon as its polling thread starts, so
                    // this message arrives while the download is still running, and later progress
                    // messages show the dialog again.
                    pdg.dismiss();
                }
                break;
            }
        }
    };
    private AsyncRefresh refreshTask = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.net_folder);

        // Without a network, only the alert is shown: initView never runs, so pdg, listView and
        // adapter stay null, and onResume's null check then skips refreshing.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {

            DialogUtil.showFinalAlert(this, R.drawable.ic_launcher,
                    getString(R.string.alert_tip_title), getString(R.string.no_network_msg), getString(R.string.alert_ok_button));
        } else {
            // A child folder arrives here through the "cur_url_dir" extra that onItemClick sets;
            // the first launch falls back to the library root.
            strURLPath = getIntent().getStringExtra("cur_url_dir");
            if (strURLPath == null)
                strURLPath = URL_ROOT;
            initView();
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);
        }
    }


    private void initData() throws IOException {

        getList(strURLPath);
    }

    private void initView() {
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // pdg is shared by the folder refresh, the download progress and error display, so each
        // message branch resets its text before showing it.
        pdg.setIndeterminate(true);

        listView = (ListView) findViewById(R.id.fold_list);
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ringtone rows do nothing on tap; their actions live on the row's preview and
                // download buttons.
                RingInfo info = list.get(position);
                if (info.getType() == RingInfo.TYPE_FILE)
                    return;
                // Builds the child folder URL. For example, a folder titled "Pop" under the root
                // becomes the root URL plus "Pop/", and the new activity then fetches that URL
                // plus "index1.xml".
                String strUrl = strURLPath + info.getTitle() + File.separatorChar;
                Intent intent = new Intent(MoreFileActivity.this, MoreFileActivity.class);
                intent.putExtra("cur_url_dir", strUrl);
                startActivity(intent);
            }
        });

        mStreamingProgressDlg = new ProgressDialog(this);
        mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
        mStreamingProgressDlg.setIndeterminate(true);
        mStreamingProgressDlg.setCancelable(true);
        // The button stops and resets the shared player but keeps it for reuse; as an alert-dialog
        // button it also closes the dialog.
        mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (previewPlayer != null) {
                    previewPlayer.stop();
                    previewPlayer.reset();
                }
            }
        });

        // Add AdMob banner
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        // The banner is added to a container in the layout, so the layout must contain ad_layout
        // or this line fails.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
        layout.addView(adView);

        adView.loadAd(new AdRequest());
    }


    private int getSize() {
        // Returns 0 when list is null, which gives FileAdapter an empty list.
        return list != null ? list.size() : 0;
    }

    /**
     * Reports whether file resolves to a path strictly inside base. Both paths are made canonical
     * first, so ".." parts and links are resolved before the prefix test. The separator appended
     * to base keeps a sibling such as "download2" from matching "download", and base itself does
     * not count as inside. Any IOException while resolving gives false, so the caller rejects the
     * file.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private RingInfo getElement(int pos) {
        // Returns null rather than throwing for an index outside the list; getView checks for that
        // null.
        return list != null && pos > -1 && pos < list.size() ? list.get(pos) : null;
    }

    /**
     * Returns the response body stream, or null on any failure. Failures include a malformed URL,
     * a failed connection or a 10-second connect timeout, and HttpURLConnection.getInputStream
     * also throws for error status codes such as 404. getResponseCode forces the request to be
     * sent before the stream is requested. Callers treat null as "folder could not be read".
     */
    private InputStream readXMLFromInternet(String strURL) {
        Log.i(TAG, "readxml: strURL=" + strURL);
        InputStream isr = null;
        try {

            URL url = new URL(strURL);
            HttpURLConnection httpConn = (HttpURLConnection) url
                    .openConnection();
            httpConn.setConnectTimeout(10 * 1000);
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
     * strPathURL must end with a separator, because "index1.xml" is appended without one. Each
     * line gives at most one entry, since find() runs once per line. The Type group is captured
     * but not read: the entry's type comes from which pattern matched.
     */
    private ArrayList<RingInfo> getList(String strPathURL) throws IOException {

        InputStream isr = null;
        // The list is read by the adapter on the UI thread, so the entries are read into a list of
        // their own on the background thread, and REFRESH_LIST puts them into it. A failed fetch
        // throws below, so the refresh reports it as an error and the list stays as it was.
        ArrayList<RingInfo> entries = new ArrayList<RingInfo>();
        // For the root folder this fetches the root URL plus "index1.xml".
        isr = readXMLFromInternet(strPathURL + "index1.xml");
        if (isr != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(isr, "utf-8"));
                if (br != null) {
                    String strLine;
                    Matcher matcher;
                    while ((strLine = br.readLine()) != null) {
                        // A line with <FileSum> is a folder (with a file count). Any other
                        // line that matches the longer pattern is a ringtone (with size
                        // and duration in seconds). Lines that match neither are skipped.
                        if (strLine.contains("<FileSum>")) {
                            // folder entry
                            matcher = Definition
                                    .RegMatchSplit(
                                            strLine,
                                            ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
                            if (matcher != null && matcher.find()) {
                                RingInfo info = new RingInfo();

                                // For example, a line holding <name>Pop< ... <Type>..< ...
                                // <FileSum>12< gives a folder titled "Pop" with sum 12.
                                if (3 == matcher.groupCount()) {
                                    info.setTitle(matcher.group(1));
                                    info.setType(RingInfo.TYPE_FOLDER);
                                    // A non-numeric count or size throws here. That ends the
                                    // read, and AsyncRefresh reports the exception as an error.
                                    info.setSum(Integer.parseInt(matcher.group(3)));
                                    entries.add(info);
                                    Log.i(TAG, "name=" + matcher.group(1) + ", sum=" + matcher.group(3));

                                }
                            }
                        } else {
                            // ringtone file entry
                            matcher = Definition
                                    .RegMatchSplit(
                                            strLine,
                                            ".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
                            if (matcher != null && matcher.find()) {
                                RingInfo info = new RingInfo();

                                if (4 == matcher.groupCount()) {
                                    info.setTitle(matcher.group(1));
                                    info.setType(RingInfo.TYPE_FILE);
                                    // Size is parsed as a long and duration as an int; for
                                    // example, <FileSize>48213< and <Duration>30< give size 48213
                                    // and time 30, shown in the row as "30s".
                                    info.setSize(Long.parseLong(matcher.group(3)));
                                    info.setTime(Integer.parseInt(matcher.group(4)));
                                    entries.add(info);
                                    Log.i(TAG, "name=" + matcher.group(1) + ", size=" + matcher.group(3) + ", time=" + matcher.group(4));
                                }
                            }
                        }
                    }
                    // The reader is closed on the normal path only; the finally block closes the
                    // underlying stream on every path, including parse exceptions.
                    br.close();
                }
            } finally {

                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A null stream becomes an exception, so AsyncRefresh reports ERROR instead of
            // publishing an empty list.
            throw new IOException(strPathURL + "index1.xml");
        }
        return entries;
    }

    @Override
    protected void onResume() {
        // Every later resume, such as returning from a child folder or coming back after onStop
        // cancelled the refresh, fetches this folder's index again.
        if (bFirst) {
            bFirst = false;
        } else if (listView != null) {
            refreshTask = new AsyncRefresh();
            refreshTask.execute(strURLPath);
        }
        super.onResume();
    }

    /**
     * Streams strURL as a preview, with the streaming dialog shown while it buffers and plays. The
     * dialog is built here only when initView has not built it, using the given context. The
     * blocking player work runs on a new thread so the UI thread stays responsive.
     */
    public void audit(final String strURL, final Context context) {
        if (mStreamingProgressDlg == null) {

            mStreamingProgressDlg = new ProgressDialog(context);
            mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
            mStreamingProgressDlg.setIndeterminate(true);
            mStreamingProgressDlg.setCancelable(true);
            mStreamingProgressDlg.setButton(context.getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (previewPlayer != null) {
                        previewPlayer.stop();
                        previewPlayer.reset();
                    }
                }
            });
        }
        // The dialog title is the last path segment; for example, a URL ending in "/Pop/bell.mp3"
        // gives the title "bell.mp3".
        String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
        mStreamingProgressDlg.setTitle(strFileName);
        mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
        mStreamingProgressDlg.show();

        new Thread(new Runnable() {
            public void run() {

                try {
                    // The player is created lazily on this worker thread, and prepare() blocks it
                    // until the stream is ready. The player must be idle before setDataSource,
                    // so it is reset here too: a preview closed with Back still plays.
                    if (previewPlayer == null)
                        previewPlayer = new MediaPlayer();
                    previewPlayer.reset();
                    previewPlayer.setDataSource(strURL);
                    // When playback ends, the dialog closes and the player is reset for the next
                    // preview. Exceptions are ignored here, so a player already released by onStop
                    // causes no crash.
                    previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            try {
                                mStreamingProgressDlg.dismiss();
                                previewPlayer.reset();
                            } catch (Exception ex) {
                            }
                        }
                    });
                    // The text change goes through handler as CHANGE_STREAMING_TEXT rather than
                    // calling the dialog here.
                    previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.i(TAG, "prepared...");

                            Message msg = new Message();
                            msg.what = CHANGE_STREAMING_TEXT;
                            msg.obj = context.getString(R.string.msg_playing);
                            handler.sendMessage(msg);
                        }
                    });
                    previewPlayer.prepare();
                    // start() runs only after prepare() has returned, so playback never begins on
                    // an unprepared player.
                    previewPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from reset through start closes the streaming dialog, and
                    // ERROR then shows the error text in pdg.
                    mStreamingProgressDlg.dismiss();
                    handler.sendEmptyMessage(ERROR);
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {

        // Clearing the flag makes a running download's poller call stopRun on its next pass.
        bInDownload = false;
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying())
                previewPlayer.stop();
            // The player is released and cleared, so the next preview builds a fresh one in audit.
            previewPlayer.release();
            previewPlayer = null;
        }
        if (refreshTask != null && !refreshTask.isCancelled()) {
            // Cancelling with interruption also means AsyncTask skips onPostExecute, so no
            // REFRESH_LIST or ERROR is posted for the cancelled fetch.
            refreshTask.cancel(true);
        }
        super.onStop();
    }


    /**
     * Asks the media scanner to index the single file at this absolute path; the download poller
     * calls it with the destination path.
     */
    public void fileScan(String file) {
        Uri data = Uri.parse("file://" + file);
        sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always stops a running download. If pdg is showing, the first Back only closes it
        // and the key is consumed, so leaving the activity takes a second Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bInDownload = false;
            if (pdg != null && pdg.isShowing()) {
                pdg.dismiss();
                return true;
            } else {
                super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds list entries to rows of net_file_item through FileAdapter's getSize and getElement.
     * Each row's buttons call back into audit or start a downTask for that row's position.
     */
    class FileAdapter extends BaseAdapter {
        private Context context;

        public FileAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return MoreFileActivity.this.getSize();
        }

        @Override
        public Object getItem(int position) {
            return MoreFileActivity.this.getElement(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; rows have no other stable key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row view is inflated only when there is none to recycle; its child views
                // are looked up once and kept in a ViewHolder tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    holder = new ViewHolder();

                    convertView = inflater.inflate(R.layout.net_file_item, null);

                    holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.tv_filesize = (TextView) convertView.findViewById(R.id.tv_filesize);
                    holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv);


                    holder.btn_preview = (Button) convertView.findViewById(R.id.btn_preview);

                    holder.btn_download = (Button) convertView.findViewById(R.id.btn_download);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                RingInfo info = getElement(position);
                if (info != null) {
                    // Only ringtone entries get the ring icon. Folders keep the layout's
                    // default.
                    if (info.getType() == RingInfo.TYPE_FILE) {
                        holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
                    }
                    holder.tv_title.setText(info.getTitle());

                    // Folders have no duration or size of their own, so these fields show whatever
                    // the RingInfo holds for them.
                    holder.tv_time.setText(MoreFileActivity.this.getString(R.string.item_times) + info.getTime() + "s");
                    holder.tv_filesize.setText(MoreFileActivity.this.getString(R.string.item_length) + info.getSize());

                    // Listeners are replaced on every bind, so a recycled row acts on its current
                    // position rather than the one it first showed.
                    holder.btn_preview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RingInfo info = list.get(position);
                            // The preview URL is the current folder URL plus the entry title,
                            // without any encoding.
                            String strURL = strURLPath + info.getTitle();

                            audit(strURL, MoreFileActivity.this);
                        }
                    });

                    holder.btn_download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downTask task = new downTask();
                            String strnameOnly = list.get(position).getTitle();
                            StringBuilder sbRoot = new StringBuilder();
                            sbRoot.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Definition.RINGWALL_ROOT_DIRECTORY).append(File.separator).append(
                                    MoreFileActivity.this.getPackageName()).append(File.separator);
                            StringBuilder sbDownload = new StringBuilder();
                            sbDownload.append(sbRoot).append(Definition.RINGWALL_DOWNLOAD_DIRECTORY).append(File.separator).append(strnameOnly);
                            // The destination is external storage, then the root directory, the
                            // package name, the download directory and the title. For example, a
                            // title "../x" would resolve outside the download directory, so the
                            // containment check below rejects it before anything is created.
                            File fDest = new File(sbDownload.toString());
                            File fDownloadDir = new File(sbRoot.toString() + Definition.RINGWALL_DOWNLOAD_DIRECTORY);
                            if (!isInsideFolder(fDownloadDir, fDest)) {
                                Log.w(TAG, "download name rejected: " + strnameOnly);
                                return;
                            }
                            if (!fDest.getParentFile().exists()) {
                                fDest.getParentFile().mkdirs();
                            }

                            // An existing file at the destination only shows a toast; nothing is
                            // overwritten or downloaded again.
                            if (fDest.exists()) {
                                Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
                            } else {
                                StringBuilder sbTemp = new StringBuilder();
                                sbTemp.append(sbRoot).append(Definition.RINGWALL_TEMP).append(File.separator);
                                File fTemp = new File(sbTemp.toString());
                                if (!fTemp.exists()) {
                                    fTemp.mkdirs();
                                }

                                // The three arguments are, in order, the source URL, the
                                // destination path and the temp directory, the order
                                // doInBackground reads them in.
                                task.execute(strURLPath + strnameOnly, sbDownload.toString(), sbTemp.toString());
                            }

                        }
                    });
                }

            } catch (Exception ex) {
                // Any failure while binding is logged, and the row view is still returned, so the
                // list keeps drawing.
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tv_title;
        TextView tv_time;
        TextView tv_filesize;
        ImageView iv_ico;
        Button btn_preview;
        Button btn_download;


    }

    /**
     * Runs one download. doInBackground only starts MultiDownloadNew and a polling thread, and
     * returns at once. Progress, cancellation and the final result come from that thread through
     * handler.
     */
    class downTask extends AsyncTask<Object, Integer, Object> {
        protected void onPreExecute() {
            handler.sendEmptyMessage(BEGIN_DOWNLOAD);
        }

        protected void onPostExecute(Object result) {

            handler.sendEmptyMessage(DOWNLOAD_FINSHED);
        }

        /**
         * Called directly by the polling thread, not through publishProgress. It posts the
         * percentage to handler, which updates pdg on the UI thread.
         */
        protected void onProgressUpdate(int percent) {
            Log.i(TAG, "progress=" + percent);
            Message msg = new Message();
            msg.what = UPDATE_PROGRESS;
            msg.obj = percent;
            handler.sendMessage(msg);
        }

        @Override
        protected synchronized Object doInBackground(Object... params) {
            final String strURL = (String) params[0];
            final String strDest = (String) params[1];
            final String strTemp = (String) params[2];
            // The downloader is given the source URL, destination path and temp directory from the
            // execute call in the download button.
            final MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, strDest, strTemp);
            multiDownload.start();

            Thread tdDownload = new Thread(new Runnable() {

                public void run() {
                    // The flag is set once the poller starts; Back or onStop clears it afterwards.
                    bInDownload = true;
                    // poll progress until the download completes or is cancelled
                    while (multiDownload.getPercntInt() < 100 && multiDownload.isAlive()) {
                        try {

                            if (bInDownload) {
                                Thread.sleep(200);
                                // The poller sleeps 200 ms before each report, so pdg updates
                                // about five times a second while the download is under 100
                                // percent and alive.
                                onProgressUpdate(multiDownload.getPercntInt());

                            } else {
                                multiDownload.stopRun();
                                break;
                            }

                        } catch (InterruptedException e) {
                            handler.sendEmptyMessage(ERROR);

                        }
                    }

                    // The scan runs on every exit path, including a stopped download.
                    fileScan(strDest);

                    // Completed (100 percent) or stopped by the user (flag cleared) hides pdg; a
                    // downloader that ended below 100 percent while the flag was still set shows
                    // ERROR.
                    handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
                }

            });

            tdDownload.start();

            // The result is only a signal for onPostExecute, which ignores it.
            return Boolean.TRUE;
        }
    }

    /**
     * Fetches and parses one folder's index off the UI thread, with pdg shown during the fetch.
     * The result is 0 on success or -1 on any exception, and onPostExecute turns it into
     * REFRESH_LIST or ERROR.
     */
    class AsyncRefresh extends AsyncTask<Object, Integer, Object> {
        /** The folder's entries as doInBackground read them, for REFRESH_LIST. */
        private ArrayList<RingInfo> entries;

        protected void onPreExecute() {
            if (pdg != null)
                pdg.show();
        }

        protected synchronized void onPostExecute(Object result) {
            // result is the boxed int from doInBackground, so this cast always holds.
            Log.i(TAG, "OnPostExecute=" + ((Integer) result).toString());
            if (((Integer) result).intValue() == 0) {
                // The entries go through the handler rather than into list here, so the list
                // changes only in handleMessage.
                handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();
            } else {
                handler.sendEmptyMessage(ERROR);
            }

            // The posted message runs after this method returns, so this dismiss comes first, and
            // an ERROR then shows pdg again with the error text.
            if (pdg != null)
                pdg.dismiss();
        }


        @Override
        protected synchronized Object doInBackground(Object... params) {
            String strURL = (String) params[0];
            int res = 0;

            try {
                // Any exception, including a failed fetch or a bad number in the index, gives -1
                // and leaves entries as it was.
                entries = getList(strURL);
            } catch (Exception ex) {
                ex.printStackTrace();
                res = -1;
            }

            return res;
        }
    }
}
