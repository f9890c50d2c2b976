/*
 * Builds a three-tab screen whose tabs host AlbumActivity, DownloadedActivity and MoreActivity,
 * each tagged with its localized title. On every tab change, the window title is chosen by
 * matching that tag. setTabBackground then repaints all indicators so that only the current one
 * uses the selected background.
 */
package com.ixleRix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabActivity extends android.app.TabActivity {
	private TabHost tabHost;
	private TabWidget widget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_widget);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		widget = (TabWidget) findViewById(android.R.id.tabs);

		// Album tab
		Intent albumIntent = new Intent(getApplicationContext(),
				AlbumActivity.class);
		String strAlbumTitle = getString(R.string.tab_album_title);
		// The tag equals the indicator text, which is what onTabChanged compares against.
		TabHost.TabSpec tabSpecAlbum = tabHost
				.newTabSpec(strAlbumTitle)
				.setIndicator(strAlbumTitle,
						getResources().getDrawable(R.drawable.tab_album))
				.setContent(albumIntent);
		tabHost.addTab(tabSpecAlbum);

		// Downloaded tab
		Intent downIntent = new Intent(getApplicationContext(),
				DownloadedActivity.class);
		String strDownTitle = getString(R.string.tab_download_title);
		TabHost.TabSpec tabSpecDown = tabHost
				.newTabSpec(strDownTitle)
				.setIndicator(strDownTitle,
						getResources().getDrawable(R.drawable.tab_download))
				.setContent(downIntent);

		tabHost.addTab(tabSpecDown);
		
		// More tab
		Intent moreIntent = new Intent(getApplicationContext(),
				MoreActivity.class);
		String strMoreTitle = getString(R.string.tab_more_title);
		TabHost.TabSpec tabSpecMore = tabHost
				.newTabSpec(strMoreTitle)
				.setIndicator(strMoreTitle,
						getResources().getDrawable(R.drawable.tab_more))
				.setContent(moreIntent);
		tabHost.addTab(tabSpecMore);

		// The listener is attached only after the tabs are added, so the first tab's look must be
		// painted here directly.
		setTabBackground();

		// inactive tab's widget still need to set white.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabID) {
				if (tabID.equalsIgnoreCase(getString(R.string.tab_album_title))) {
					TabActivity.this.setTitle(R.string.title_all_song);
				} else if (tabID
						.equalsIgnoreCase(getString(R.string.tab_download_title))) {
					TabActivity.this.setTitle(R.string.down_view_title);
				} else {
					// Any tag not matching the album or download title, which here means the More
					// tab, gets the more view title.
					TabActivity.this.setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}

		});

	}

	private void setTabBackground() {
		// Counts the indicator children, three after the addTab calls above. The index equal to
		// getCurrentTab gets tab_s and the others get tab.
		int itabnum = getTabHost().getTabWidget().getChildCount();
		int icurIndex;

		for (icurIndex = 0; icurIndex < itabnum; icurIndex++) {
			View view = getTabHost().getTabWidget().getChildAt(icurIndex);

			if (tabHost.getCurrentTab() == icurIndex)
				view.setBackgroundResource(R.drawable.tab_s);
			else
				view.setBackgroundResource(R.drawable.tab);
			setWidgetColor(view, android.R.color.white);
		}
	}

	private void setWidgetColor(View view, int color) {

		TextView tv = (TextView) view.findViewById(android.R.id.title);
		// Skips any indicator view that has no android.R.id.title child.
		if (tv != null) {
			tv.setTextColor(this.getResources().getColorStateList(color));
		}
	}

}
