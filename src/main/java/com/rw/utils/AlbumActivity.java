/*
 * Shows the audio files of one folder as a list and opens the player at a tapped row. onResume
 * rebuilds the shared list from the folder, sorted by path, taking each size from the file and
 * each length from the media store. The adapter reads rows straight from that list, so a row's
 * position is its index there. getLayout, getFolder and addAd are what a subclass overrides to
 * reuse this for another folder.
 */
package com.rw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.synenix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Album tab: the ringtones the splash copied to <sd>/RingWall/<package>/<version>/. A tap plays
 * the list from the tapped entry in this package's PlayerActivity.
 */
public class AlbumActivity extends Activity {
	/**
	 * Rebuilt only by refresh; the adapter and the tap handler both index into it.
	 */
	protected ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	protected ListView listView;
	private RingAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		// The layout from getLayout must hold R.id.album_list, and R.id.ad_layout unless addAd is
		// overridden.
		listView = (ListView) findViewById(R.id.album_list);
		adapter = new RingAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The whole list goes to the player, not only the tapped file: a tap on row 1 of
				// a.mp3, b.mp3 sends both paths with cur_pos 1.
				ArrayList<String> paths = new ArrayList<String>();
				String strFolder = getFolder();
				for (RingInfo info : list) {
					paths.add(strFolder + info.getTitle());
				}
				Intent intent = new Intent();
				// Resolved by name in the running package, so each app needs its own
				// PlayerActivity.
				intent.setClassName(getPackageName(), getPackageName() + ".PlayerActivity");
				intent.putExtra("list", paths);
				intent.putExtra("cur_pos", position);
				startActivity(intent);
			}
		});
		addAd();
	}

	protected int getLayout() {
		return R.layout.album_list;
	}

	protected void addAd() {
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * <sd>/RingWall/<package>/, the root that RingWallActivity and MoreFileActivity write under.
	 */
	protected String getAppRoot() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ Definition.RINGWALL_ROOT_DIRECTORY + File.separator + getPackageName()
				+ File.separator;
	}

	/**
	 * The folder listed; with no version name the splash copies straight into the app root.
	 */
	protected String getFolder() {
		String strVersion = Definition.getAppVersion(getApplicationContext());
		// A version of 1.0 gives <sd>/RingWall/<package>/1.0/. Either way the path ends with a
		// separator, so appending a file name gives a full path.
		return strVersion.length() > 0 ? getAppRoot() + strVersion + File.separator : getAppRoot();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also covers the first display, as onResume follows onCreate, and picks up files
		// changed while the screen was hidden.
		refresh();
	}

	/**
	 * Lists the folder's ringtones by name. A row's time is the media store's duration for its
	 * path, 0 when the store has none.
	 */
	protected void refresh() {
		list.clear();
		// listFiles gives null for a missing folder, leaving the list empty.
		File[] files = new File(getFolder()).listFiles(new RingFilter());
		if (files != null) {
			// Sorting by path keeps rows, tap positions and the player's list in one order.
			Arrays.sort(files);
			for (File file : files) {
				list.add(new RingInfo(0, file.length(), getDuration(file.getPath()),
						RingInfo.TYPE_FILE, file.getName(), null));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private int getDuration(String strFile) {
		int duration = 0;
		// Finds the row whose data column equals the full path; a file the store does not know
		// keeps 0.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.DATA + "=?", new String[] { strFile }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				duration = cursor.getInt(0);
			}
			cursor.close();
		}
		return duration;
	}

	class RingAdapter extends BaseAdapter {
		private Context context;

		public RingAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep old values, so all four views are set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.album_item, null);
			}
			RingInfo info = list.get(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(info.getTitle());
			((TextView) convertView.findViewById(R.id.tv_time)).setText(Definition.FormatTime(info.getTime()));
			((TextView) convertView.findViewById(R.id.tv_filesize)).setText(Definition.FormatFileSize(info.getSize()));
			((ImageView) convertView.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_ring);
			return convertView;
		}
	}
}
