/*
 * Hosts three tabs, album, downloaded and more, and each one runs its own activity through an
 * intent. Every tab's tag is its localized title. The change listener compares the selected tag
 * against those titles to set the window title, then repaints all tab backgrounds so the selected
 * tab stands out.
 */
package com.PrivaTix;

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
		// A TabHost found by id must have setup called before any addTab.
		tabHost.setup();
		widget = (TabWidget) findViewById(android.R.id.tabs);

		Intent albumIntent = new Intent(getApplicationContext(),
				AlbumActivity.class);
		String strAlbumTitle = getString(R.string.tab_album_title);
		// The tag and the indicator label are the same title string, which is what onTabChanged
		// matches against.
		TabHost.TabSpec tabSpecAlbum = tabHost
				.newTabSpec(strAlbumTitle)
				.setIndicator(strAlbumTitle,
						getResources().getDrawable(R.drawable.tab_album))
				.setContent(albumIntent);
		tabHost.addTab(tabSpecAlbum);

		Intent downIntent = new Intent(getApplicationContext(),
				DownloadedActivity.class);
		String strDownTitle = getString(R.string.tab_download_title);
		TabHost.TabSpec tabSpecDown = tabHost
				.newTabSpec(strDownTitle)
				.setIndicator(strDownTitle,
						getResources().getDrawable(R.drawable.tab_download))
				.setContent(downIntent);
		tabHost.addTab(tabSpecDown);

		Intent moreIntent = new Intent(getApplicationContext(),
				MoreActivity.class);
		String strMoreTitle = getString(R.string.tab_more_title);
		TabHost.TabSpec tabSpecMore = tabHost
				.newTabSpec(strMoreTitle)
				.setIndicator(strMoreTitle,
						getResources().getDrawable(R.drawable.tab_more))
				.setContent(moreIntent);
		tabHost.addTab(tabSpecMore);
		
		// Paints the initial selection, because the listener only fires on later changes.
		setTabBackground();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabID) {
				// Tags are compared case-insensitively with the titles. Any tag that is not album
				// or download falls through to the more title.
				if (tabID.equalsIgnoreCase(getString(R.string.tab_album_title))) {
					setTitle(R.string.title_all_song);
				} else if (tabID
						.equalsIgnoreCase(getString(R.string.tab_download_title))) {
					setTitle(R.string.down_view_title);
				} else {
					setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}
		});
	}
	
    /**
     * The tab whose index matches the current tab gets tab_s and the others get tab. For example,
     * with tab 1 selected, indices 0 and 2 get tab. Every label is set to white.
     */
    private void setTabBackground() {
        int itabnum = getTabHost().getTabWidget().getChildCount();
        for (int icurIndex = 0; icurIndex < itabnum; icurIndex++) {
            View view = getTabHost().getTabWidget().getChildAt(icurIndex);
            if (tabHost.getCurrentTab() == icurIndex) {
                view.setBackgroundResource(R.drawable.tab_s);
            } else {
                view.setBackgroundResource(R.drawable.tab);
            }
            setWidgetColor(view, android.R.color.white);
        }
    }
	
    /**
     * color is a resource id resolved as a ColorStateList. A tab view with no title TextView keeps
     * its color.
     */
    private void setWidgetColor(View view, int color) {

		TextView tv = (TextView) view.findViewById(android.R.id.title);

		if (tv != null) {
			
			tv.setTextColor(this.getResources().getColorStateList(color));
		}
	}
}
