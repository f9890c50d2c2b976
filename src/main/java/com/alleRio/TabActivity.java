/*
 * Builds the root screen with three tabs that host AlbumActivity, DownloadedActivity and
 * MoreActivity, each tagged with its localized title. A tab-change listener maps the tag back to a
 * window title and repaints every tab indicator. setTabBackground runs once after all tabs are
 * added and again on each change, so the selected tab always shows tab_s and the others tab.
 */
package com.alleRio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/*
 * Root view
 */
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
		
		// for album
		Intent intentAlbum = new Intent(this.getApplicationContext(), 
				AlbumActivity.class);
		String album_title = this.getString(R.string.tab_album_title);
		// The tag is the title text itself, which the change listener compares against.
		TabHost.TabSpec tspecAlbum = tabHost.newTabSpec(album_title).setIndicator(album_title, 
				getResources().getDrawable(R.drawable.tab_album)).setContent(intentAlbum);
		tabHost.addTab(tspecAlbum);
		
		// for download
		Intent intentDown = new Intent(this.getApplicationContext(),
				DownloadedActivity.class);
		String down_title = this.getString(R.string.tab_download_title);
		TabHost.TabSpec tspecDown = tabHost.newTabSpec(down_title).setIndicator(down_title, 
				getResources().getDrawable(R.drawable.tab_download)).setContent(intentDown);
		tabHost.addTab(tspecDown);
		
		// for mores
		Intent intentMore = new Intent(this.getApplicationContext(), 
				MoreActivity.class);
		String more_title = this.getString(R.string.tab_more_title);
		TabHost.TabSpec tspecMore = tabHost.newTabSpec(more_title).setIndicator(more_title, 
				getResources().getDrawable(R.drawable.tab_more)).setContent(intentMore);
		tabHost.addTab(tspecMore);
		
		// The listener fires only on changes, so the first tab, selected by default, is painted
		// here.
		setTabBackground(); 
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Any tag that is neither the album title nor the download title, the More tab
				// included, gets the more title.
				if (tabId.equalsIgnoreCase(getString(R.string.tab_album_title))) {
					TabActivity.this.setTitle(R.string.title_all_song);
				}
				else if (tabId.equalsIgnoreCase(getString(R.string.tab_download_title))) {
					TabActivity.this.setTitle(R.string.down_view_title);
				}
				else {
					TabActivity.this.setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}
		});
	}

	private void setTabBackground() {
		for (int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++) {
			View tab = getTabHost().getTabWidget().getChildAt(i);
			// The indicator at the current index gets the selected drawable; every other index is
			// reset, so no stale highlight remains.
			if (tabHost.getCurrentTab() == i) {
				tab.setBackgroundResource(R.drawable.tab_s);
			    
			} else {
				tab.setBackgroundResource(R.drawable.tab);
			}

			setWidgetColor(tab, android.R.color.white);
		}
	}
	
	/**
	 * color is a color resource id resolved through getColorStateList. Indicators without an
	 * android.R.id.title view are left unchanged.
	 */
	private void setWidgetColor(View tab, int color) {
		
		TextView title = (TextView) tab.findViewById(android.R.id.title);
		if (title != null) {
			title.setTextColor(getResources().getColorStateList(color));
		} 
	}
}
