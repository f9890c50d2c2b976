/*
 * Lists the entries of one folder of a remote ringtone library and lets the user open subfolders,
 * stream-preview files and download them to external storage. onCreate takes the folder URL from
 * the "cur_url_dir" extra or the root, and an AsyncRefresh task fetches that folder's index1.xml
 * through getList, whose regex parse yields RingInfo entries. Background work never touches views
 * directly: it posts the message codes below to the handler, which updates the shared list, the
 * adapter and the dialogs on the main thread. Opening a subfolder starts another instance of this
 * activity. Downloads run through downTask plus a watcher thread that polls MultiDownloadNew and
 * stops when bInDownload is cleared.
 */
package com.lorlaLor;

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
	public final static String URL_ROOT="http://www.ringlib.example/ringtone_lib/";
	/**
	 * Message "what" codes understood by the handler; each only needs to differ from the others.
	 */
	public final static int REFRESH_LIST=0x4cf;
	public final static int SHOW_DIALOGPROGRESS=0x4d0;
	public final static int HIDE_DIALOGPROGRESS=0x4d1;
	public final static int UPDATE_PROGRESS=0x4d2;
	public final static int DOWNLOAD_FINSHED=0x4d4;
	public final static int ERROR=0x4d3;
	public final static int CHANGE_STREAMING_TEXT=0x4d5;
	public final static int BEGIN_DOWNLOAD=0x4d6;

	//默认为true，避免首次onResume时重复刷新列表
	private boolean bFirst=true;
	/**
	 * Written on the main thread by onStop and onKeyDown and read by the download watcher thread,
	 * hence volatile; clearing it makes the watcher call stopRun and leave its loop.
	 */
	private volatile boolean bInDownload=false;

	private ProgressDialog pdg;
	/**
	 * Folder URL to which index1.xml or an entry title is appended; when built here it ends in a
	 * separator, e.g. folder "lib/" and title "Pop" give "lib/Pop/" for a subfolder.
	 */
	private String strURLPath;
	private ListView listView;
	private FileAdapter adapter;
	private MediaPlayer previewPlayer;
	//---------------------------<音频文件列表的实现>--------------------
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Backing data for the adapter and the click handlers; it is only refilled in the REFRESH_LIST
	 * case, so row positions index into what is on screen.
	 */
	private ArrayList<RingInfo> list=new ArrayList<RingInfo>();
	/**
	 * Created on the main thread with the activity, so every case below runs there; the preview
	 * thread, the watcher thread and AsyncRefresh reach the UI only through it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_LIST:
				if(listView!=null){
					list.clear();
					// Refills the same list object the adapter reads instead of swapping
					// references, so notifyDataSetChanged is enough for the adapter to see the new
					// entries.
					list.addAll((ArrayList<RingInfo>)msg.obj);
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
				// The percent sent by downTask.onProgressUpdate becomes the message text, so 45
				// shows as "45".
				pdg.setMessage(((Integer)msg.obj).toString());
				pdg.show();
				break;
			case BEGIN_DOWNLOAD:
				pdg.setMessage(getString(R.string.title_download));
				pdg.show();
				break;
			case ERROR:
				pdg.setMessage(getString(R.string.msg_error));
				pdg.show();
				break;
			case DOWNLOAD_FINSHED:
				// Rebuilds the same download directory path that the download button uses and asks
				// the media scanner to scan it.
				String strPath=Environment.getExternalStorageDirectory()+File.separator+
				Definition.RINGWALL_ROOT_DIRECTORY+File.separator+getPackageName()+File.separator+
				Definition.RINGWALL_DOWNLOAD_DIRECTORY+File.separator;
				Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(strPath)));
				sendBroadcast(intent);
				pdg.dismiss();
				break;
			case CHANGE_STREAMING_TEXT:
				// Sent from the preview player's onPrepared so the streaming dialog switches to
				// the playing text on the main thread.
				mStreamingProgressDlg.setMessage((String)msg.obj);
				break;
			}
		}
		
	};
	
	/**
	 * Kept so onStop can cancel a refresh still in flight; each new refresh replaces it.
	 */
	private AsyncRefresh refreshTask=null;

	//-------------------</音频文件列表的实现>------------------------


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_folder);
		
		// Without a network only the alert is shown; no views, dialogs or tasks are set up.
		if(!NetworkUtil.isNetworkAvailable(getApplicationContext())){  
			DialogUtil.showFinalAlert(MoreFileActivity.this,R.drawable.ic_launcher, getString(R.string.alert_tip_title),
					getString(R.string.no_network_msg),
					getString(R.string.alert_ok_button));
        }else {  
			strURLPath=getIntent().getStringExtra("cur_url_dir");
			if(strURLPath==null){
				strURLPath=URL_ROOT;
			}

			// initView must run before the refresh so pdg, listView and adapter exist when
			// AsyncRefresh and the handler use them.
			initView();
			refreshTask=new AsyncRefresh();
			refreshTask.execute(strURLPath);
        }
	}

	private void initData() throws IOException{
		getList(strURLPath);
	}

	private void initView(){
		//铃声文件列表的实现
		pdg= new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setIndeterminate(true);
		
		
		//设置好铃声列表的显示
		listView=(ListView)findViewById(R.id.fold_list);
		adapter=new FileAdapter(MoreFileActivity.this);
		listView.setAdapter(adapter);
		// Taps on files do nothing here because files are handled by the row buttons. A folder tap
		// opens a new instance of this activity on the child folder, so back returns to the
		// parent, whose onResume fetches it again.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				RingInfo info=list.get(position);
				if(info.getType()==RingInfo.TYPE_FILE)
					return;
				String strUrl=strURLPath+info.getTitle()+File.separatorChar;
				Intent intent=new Intent(MoreFileActivity.this,MoreFileActivity.class);
				intent.putExtra("cur_url_dir", strUrl);
				startActivity(intent);
			}
		});


		// The stop button halts and resets the preview player but keeps it, so audit can reuse it
		// for the next preview.
		mStreamingProgressDlg = new ProgressDialog(MoreFileActivity.this);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new android.content.DialogInterface.OnClickListener() {
			
			@Override
				public void onClick(DialogInterface dialog,
						int which) {
				//停止播放
				if(previewPlayer!=null){
					previewPlayer.stop();
					previewPlayer.reset();
				}
			}
		});
		
		//请不要改动相关的默认代码
		AdView adView = new AdView(this,AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Places a banner ad into ad_layout, so the layout must contain that container.
		LinearLayout layout =(LinearLayout)findViewById(R.id.ad_layout);
		layout.addView(adView);
		AdRequest request=new AdRequest();
		adView.loadAd(request);
		//请不要改动相关的默认代码
	}

	/**
	 * getSize and getElement back the adapter, returning 0 or null instead of throwing for a
	 * missing list or a position outside 0..size-1.
	 */
	private int getSize(){
		return list!=null?list.size():0;
	}
	private RingInfo getElement(int pos){
		return (list!=null&&pos>-1&&pos<list.size())?list.get(pos):null;
	}


	//-----------------------------<改良后的从网络取XML数据的实现>------------------

	private InputStream readXMLFromInternet(String strURL){
		// Returns the response stream of a GET on strURL, or null on any failure such as a bad URL
		// or the 10-second connect timeout. getResponseCode sends the request, and a status of 400
		// or above makes getInputStream throw, which also ends in null; getList turns null into an
		// IOException.
		InputStream isr=null;
		Log.i(TAG, "readxml: strURL="+strURL);
		try{
			URL url=new URL(strURL);
			HttpURLConnection httpConn=(HttpURLConnection)url.openConnection();
			httpConn.setConnectTimeout(10000);
			httpConn.getResponseCode();
			isr=httpConn.getInputStream();			
		}catch (MalformedURLException e) {
				e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isr;		
	}	
	
	
	//--------------------【以下采用了正则表达式】-----------------------
	private ArrayList<RingInfo> getList(String strPathURL) throws IOException{
		// Reads the index as UTF-8, one entry per line. A line containing <FileSum> is a folder:
		// "<name>Pop</name><Type>d</Type><FileSum>12</FileSum>" gives title Pop and sum 12. Any
		// other line is tried as a file with name, Type, FileSize and Duration, e.g. size 20480
		// and time 30. The Type group is ignored, since the kind follows from which pattern
		// matched, and lines matching neither pattern are skipped.
		InputStream isr=null;
		ArrayList<RingInfo> entries=new ArrayList<RingInfo>();
		isr=readXMLFromInternet(strPathURL+"index1.xml");
		if(isr!=null){
				try {
					BufferedReader br=new BufferedReader(new InputStreamReader(isr,"utf-8"));
					if(br!=null){
						String strLine;
						Matcher matcher;
						while((strLine=br.readLine())!=null){
									if(strLine.contains("<FileSum>")){
										matcher=Definition.RegMatchSplit(strLine, 
												".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSum>(.*?)<");
										if((matcher!=null)&&matcher.find()){
											RingInfo info=new RingInfo();
											if(3==matcher.groupCount()){
												info.setTitle(matcher.group(1));
												info.setType(RingInfo.TYPE_FOLDER);
												// A non-numeric count, size or duration throws
												// NumberFormatException out of getList; AsyncRefresh
												// catches it and reports ERROR.
												info.setSum(Integer.parseInt(matcher.group(3)));
												entries.add(info);
												Log.i(TAG,"name="+matcher.group(1)+", sum="+matcher.group(3));
											}
										}
									}else{
										matcher=Definition.RegMatchSplit(strLine, 
											".*?<name>(.*?)<.*?<Type>(.*?)<.*?<FileSize>(.*?)<.*?<Duration>(.*?)<");
										if((matcher!=null)&&matcher.find()){
											RingInfo info=new RingInfo();
											if(4==matcher.groupCount()){
												info.setTitle(matcher.group(1));
												info.setType(RingInfo.TYPE_FILE);
												info.setSize(Long.parseLong(matcher.group(3)));
												info.setTime(Integer.parseInt(matcher.group(4)));
												entries.add(info);
												Log.i(TAG,"name="+matcher.group(1)+", size="+
														matcher.group(3)+", time="+matcher.group(4));
											}
										}
									}
									
								}
							}
							//释放资源
						br.close();
						}finally {
							// The finally closes the raw stream even when a parse error skips
							// br.close().
							if(isr!=null){
								try {
									isr.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						// A failed fetch becomes an IOException naming the index URL, so callers
						// never mistake it for an empty folder.
						throw new IOException(strPathURL+"index1.xml");
					}//if(isr!=null)
		return entries;
			}
	
    //-----------------------------<改良后的从网络取XML数据的实现>------------------

	@Override
	protected void onResume() {
		// onCreate has already started the first refresh, so only later resumes, such as returning
		// from a subfolder, fetch the folder again.
		if(bFirst){
			bFirst=false;		
		}else if(listView!=null){
			refreshTask=new AsyncRefresh();
			refreshTask.execute(strURLPath);
		}
		super.onResume();
	}

	//--------------------------------------<调试播放功能>---------------------------
	public void audit(final String strURL,final Context context){
		// Streams strURL for preview. The dialog is built here only if initView has not made it,
		// then titled with the text after the last '/', e.g. "Pop/a.mp3" gives "a.mp3".
		if(mStreamingProgressDlg==null){
			mStreamingProgressDlg = new ProgressDialog(context);
			mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(context.getString(R.string.btn_stop), new android.content.DialogInterface.OnClickListener() {
				
				@Override
					public void onClick(DialogInterface dialog,
							int which) {
					//停止播放
					if(previewPlayer!=null){
						previewPlayer.stop();
						previewPlayer.reset();
					}
				}
			});
		}
		String strFileName=strURL.substring(strURL.lastIndexOf('/')+1);
		mStreamingProgressDlg.setTitle(strFileName);
		mStreamingProgressDlg.setMessage(context.getString(R.string.mStreaming_message));
		mStreamingProgressDlg.show();
		
		// prepare() blocks while the stream buffers, so the player is set up on its own thread;
		// reset() first returns a reused player to the idle state that setDataSource needs.
		new Thread(new Runnable() {			
			@Override
				public void run() {
					try {
							if(previewPlayer==null){
								previewPlayer=new MediaPlayer();
							}
							previewPlayer.reset();
							previewPlayer.setDataSource(strURL);
							previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {								
								@Override
								public void onCompletion(MediaPlayer mp) {
									// On completion the dialog closes and the player is reset for
									// the next preview; any exception here is ignored.
									try{
										mStreamingProgressDlg.dismiss();
										previewPlayer.reset();
									}catch(Exception e){
										
									}
								}
							});

							previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									Log.i(TAG,"prepared...");
									Message msg=new Message();
									msg.what=CHANGE_STREAMING_TEXT;
									msg.obj=context.getString(R.string.msg_playing);
									handler.sendMessage(msg);
								}
							});
							previewPlayer.prepare();
							previewPlayer.start();

					} catch (Exception e) {
						// Any failure to set up or start playback closes the streaming dialog and
						// shows the error text in pdg through the handler.
						e.printStackTrace();
						mStreamingProgressDlg.dismiss();
						handler.sendEmptyMessage(ERROR);
					}
				}			
			}).start();
		
	}

	@Override
	protected void onStop() {
		// Clearing the flag makes a running download watcher stop its transfer on its next pass.
		// The player is released and nulled so audit builds a fresh one, and a pending refresh is
		// cancelled.
		bInDownload=false;
		if(previewPlayer!=null){
			if(previewPlayer.isPlaying())
				previewPlayer.stop();
				previewPlayer.release();
				previewPlayer=null;
		}
	
		if(refreshTask!=null&&!refreshTask.isCancelled()){
			refreshTask.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and appends a separator so a sibling
	 * such as "dirA2" is not taken as inside "dirA". A title "../x.mp3" resolves outside the
	 * folder and gives false, and an IO error also gives false.
	 */
	private static boolean isInsideFolder(File folder,File file){
		try{
			String strBase=folder.getCanonicalPath()+File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		}catch(IOException e){
			return false;
		}
	}

	public void fileScan(String file){
		// Asks the media scanner to index one file given by absolute path, adding it to the media
		// library.
		Uri data=Uri.parse("file://"+file);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,data));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always clears bInDownload, stopping a watched download. While pdg is showing, the
		// key only closes the dialog and is consumed, so the activity stays open.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			bInDownload=false;
			if(pdg!=null&&pdg.isShowing()){
				pdg.dismiss();
				return true;
			}
			super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//----------------------------------<以下是Adapter实现>--------------------
	class ViewHolder{
		/**
		 * Row views are found once at inflation and stored as the row's tag, so recycled rows skip
		 * findViewById.
		 */
		TextView tv_title;
		TextView tv_time;
		TextView tv_filesize;
		ImageView iv_ico;
		Button btn_preview;
		Button btn_download;
	}

	/**
	 * Reads the activity's list through getSize and getElement, and item ids are simply positions.
	 */
	class FileAdapter extends BaseAdapter{
     	
    	private Context context;
		public FileAdapter(Context context) {
    		this.context=context;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				ViewHolder holder=null;
	    		// A null convertView means a new row must be inflated; otherwise the holder saved
	    		// in its tag is reused.
	    		if(convertView==null){
	    			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			holder=new ViewHolder();
	    			convertView=inflater.inflate(R.layout.net_file_item, null);
	    			holder.tv_title=(TextView)convertView.findViewById(R.id.tv_title);
	    			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
	    			holder.tv_filesize=(TextView)convertView.findViewById(R.id.tv_filesize);
	    			holder.iv_ico=(ImageView)convertView.findViewById(R.id.iv);
	    			holder.btn_preview=(Button)convertView.findViewById(R.id.btn_preview);
	    			holder.btn_download=(Button)convertView.findViewById(R.id.btn_download);
	    			convertView.setTag(holder);
	    		}else{
	    			holder=(ViewHolder)convertView.getTag();
	    		}
	    		
	    		RingInfo info=getElement(position);
	    		if(info!=null){
	    			if(info.getType()==RingInfo.TYPE_FILE)
	    				holder.iv_ico.setBackgroundResource(R.drawable.ico_ring);
	    			holder.tv_title.setText(info.getTitle());
	    			
	    			// Time gets an "s" suffix and size is shown as the raw number from the index,
	    			// e.g. 30 and 20480.
	    			holder.tv_time.setText(getString(R.string.item_times)+info.getTime()+"s");
	    			holder.tv_filesize.setText(getString(R.string.item_length)+info.getSize());
	    			// The listeners look up list by position at click time, so after a refresh
	    			// they see the current entry.
	    			holder.btn_preview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RingInfo info=list.get(position);
							String strnameOnly=info.getTitle();
							String strURL=strURLPath+strnameOnly;
							//试听的实现
							audit(strURL,MoreFileActivity.this);
						}
					});
	    			holder.btn_download.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downTask task=new downTask();
		    				// downTask arguments are, in order, the remote URL, the final file
		    				// path and the temp directory.
		    				Object[] arrObjects=new Object[3];
		    				String strnameOnly=list.get(position).getTitle();
		    				arrObjects[0]=strURLPath+strnameOnly;
		    				
		    				// sbRoot is external storage / RINGWALL_ROOT_DIRECTORY / package name
		    				// /; the destination adds the download directory and the entry title.
		    				StringBuilder sbRoot=new StringBuilder();
		    				sbRoot.append(Environment.getExternalStorageDirectory());
		    				sbRoot.append(File.separator);
		    				sbRoot.append(Definition.RINGWALL_ROOT_DIRECTORY);
		    				sbRoot.append(File.separator);
		    				sbRoot.append(getPackageName());
		    				sbRoot.append(File.separator);
		    			
		    				StringBuilder sbDownload=new StringBuilder();
		    				sbDownload.append(sbRoot);
		    				sbDownload.append(Definition.RINGWALL_DOWNLOAD_DIRECTORY);
		    				sbDownload.append(File.separator);
		    				sbDownload.append(strnameOnly);
		    				File fDest=new File(sbDownload.toString());
		    				// The title comes from the server index, so the destination is checked
		    				// to lie inside the download directory before anything is created;
		    				// otherwise the error text is shown and nothing is downloaded.
		    				if(!isInsideFolder(new File(sbRoot.toString()+Definition.RINGWALL_DOWNLOAD_DIRECTORY),fDest)){
		    					handler.sendEmptyMessage(ERROR);
		    					return;
		    				}
		    				if(!fDest.getParentFile().exists()){
		    					fDest.getParentFile().mkdirs();
		    				}
		    				arrObjects[1]=sbDownload.toString();
		    				// An existing file is never overwritten; the user only gets a toast.
		    				if(fDest.exists()){
		    					Toast.makeText(context, R.string.tip_file_existed, Toast.LENGTH_LONG).show();
		    				}else{
			    				StringBuilder sbTemp=new StringBuilder();
			    				sbTemp.append(sbRoot);
			    				sbTemp.append(Definition.RINGWALL_TEMP);
			    				sbTemp.append(File.separator);
			    				
			    				// The temp directory is created up front for MultiDownloadNew to
			    				// use.
			    				File fTemp=new File(sbTemp.toString());
			    				if(!fTemp.exists()){
			    					fTemp.mkdirs();
			    				}
		    					
			    				arrObjects[2]=sbTemp.toString();		    				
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
	
	
	//后台下载的实现
	class downTask extends AsyncTask{//3 params:url,desPath,cachePath 
		
		/**
		 * onPreExecute shows pdg with the download title; onPostExecute sends DOWNLOAD_FINSHED,
		 * which scans the download directory and closes pdg.
		 */
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(BEGIN_DOWNLOAD);
		}
		@Override
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(DOWNLOAD_FINSHED);
		}
		
		/**
		 * The watcher thread calls this directly rather than through publishProgress; it posts the
		 * percent to the handler as UPDATE_PROGRESS.
		 */
		protected void onProgressUpdate(int percent) {
			Log.i(TAG,"progress="+percent);
			Message msg=new Message();
			msg.what=UPDATE_PROGRESS;
			msg.obj=percent;			
			handler.sendMessage(msg);
		}
		@Override
		protected synchronized Object doInBackground(Object... params) {
			//download...
			String strURL=(String)params[0];
			final String strDest=(String)params[1];
			final String strTemp=(String)params[2];
			
			// Starts the transfer and then a watcher thread, and returns true at once, so
			// onPostExecute does not wait for the file.
			final MultiDownloadNew multiDownload=new MultiDownloadNew(3,strURL,strDest,strTemp);
			multiDownload.start();
			Thread tdDownload=new Thread(new Runnable() {
				@Override
				public void run() {
					bInDownload=true;
					// Polls every 200 ms while the transfer is below 100 percent and its thread is
					// alive; once bInDownload is cleared, it calls stopRun and leaves.
					while(multiDownload.getPercntInt()<100 && multiDownload.isAlive()){
						try {
							if(bInDownload){
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							}else{
								multiDownload.stopRun();
								break;
							}
						} catch (InterruptedException e) {
							handler.sendEmptyMessage(ERROR);
						}
					}	
					
					//通知媒体库扫描下载的文件
					fileScan(strDest);
					
					// Still flagged but under 100 percent means the transfer thread ended early,
					// giving ERROR; a finished or cancelled download just hides the dialog. E.g.
					// dying at 60 with the flag set gives ERROR, while being stopped by back at 60
					// gives HIDE_DIALOGPROGRESS.
					handler.sendEmptyMessage(bInDownload && multiDownload.getPercntInt() < 100 ? ERROR : HIDE_DIALOGPROGRESS);
				}
			});
			tdDownload.start();
			return true;						
		}		
	}

	/**
	 * doInBackground runs getList off the main thread and returns 0 or -1; onPostExecute, back on
	 * the main thread, hands entries to REFRESH_LIST or posts ERROR.
	 */
	class AsyncRefresh extends AsyncTask{
		/** The folder's entries as doInBackground read them, for REFRESH_LIST. */
		private ArrayList<RingInfo> entries;

		@Override
		protected void onPreExecute() {
			// pdg stays up for the whole fetch and is dismissed in onPostExecute whatever the
			// result.
			if(pdg!=null)
				pdg.show();

		}
		@Override
		protected synchronized void onPostExecute(Object result) {
			int nResult=((Integer)result).intValue();
			Log.i(TAG,"OnPostExecute="+result.toString());
			//0代表成功返回
			if(nResult==0){
				//传递一个消息，通知加载数据	
				handler.obtainMessage(REFRESH_LIST, entries).sendToTarget();	
				
			}else{
				handler.sendEmptyMessage(ERROR);
			}
			if(pdg!=null)
				pdg.dismiss();
		}
		@Override
		protected synchronized Object doInBackground(Object... params) {
			String strURL=(String)params[0];
			int res=0;
			try{
				// Any exception, including the IOException for a missing index or a
				// NumberFormatException from parsing, becomes -1 and leaves entries null.
				entries = getList(strURL);
			}catch(Exception e){
				e.printStackTrace();
				res=-1;
			}
			return res;
		}		
	}
	//---------------------------<以上是异步线程的实现>-------------------
}
