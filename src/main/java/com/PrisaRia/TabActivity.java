/*
 * Hosts three tabs (album, downloaded and more), each showing its own activity through an intent.
 * Each tab id is its localized title string. The change listener compares the chosen id with those
 * same strings to pick the window title. Tab backgrounds and title colours are applied once all
 * tabs are added and again on every tab change, so the highlight follows the current tab.
 */
package com.PrisaRia;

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
        
        widget = (TabWidget)findViewById(android.R.id.tabs);
        
        //All
        Intent intenAll = new Intent(getApplicationContext(), AlbumActivity.class);
        String sTabSpecName = getString(R.string.tab_album_title);
        TabHost.TabSpec tabSpecAll = tabHost
            .newTabSpec(sTabSpecName)
            .setIndicator(sTabSpecName, getResources().getDrawable(R.drawable.tab_album))
            .setContent(intenAll);
        tabHost.addTab(tabSpecAll);
        
        //Download
        Intent intentDownload = new Intent(getApplicationContext(), DownloadedActivity.class);
        String sTabSpecDownload = getString(R.string.tab_download_title);
        TabHost.TabSpec tabSpecDownload = tabHost
            .newTabSpec(sTabSpecDownload)
            .setIndicator(sTabSpecDownload, getResources().getDrawable(R.drawable.tab_download))
            .setContent(intentDownload);
        tabHost.addTab(tabSpecDownload);
        
        //More
        Intent intenMore = new Intent(getApplicationContext(), MoreActivity.class);
        String sTabSpecMore = getString(R.string.tab_more_title);
        TabHost.TabSpec tabSpecMore = tabHost
            .newTabSpec(sTabSpecMore)
            .setIndicator(sTabSpecMore, getResources().getDrawable(R.drawable.tab_more))
            .setContent(intenMore);
        tabHost.addTab(tabSpecMore);
        
        setTabBackground();
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are the localized titles, so they are compared with the same resource
				// strings. Any id matching neither of the first two is treated as the More tab.
				if (tabId.equalsIgnoreCase(getString(R.string.tab_album_title))) {
					setTitle(R.string.title_all_song);
				} else if (tabId.equalsIgnoreCase(getString(R.string.tab_download_title))) {
					setTitle(R.string.down_view_title);
				} else {
					setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}
        });
	}
	
	/**
	 * Gives the current tab the tab_s background and every other tab the tab background, and sets
	 * every title to white. Because it repaints every tab, it can be called again after each
	 * change.
	 */
	private void setTabBackground()
	{
		int iChildCount = getTabHost().getTabWidget().getChildCount();
		for (int i=0; i<iChildCount; i++)
		{
			View view = getTabHost().getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i)
			{
				view.setBackgroundResource(R.drawable.tab_s);
			}
			else
			{
				view.setBackgroundResource(R.drawable.tab);
			}
			setWidgetColor(view, android.R.color.white);
		}		
	}
	
	/**
	 * Looks for the standard title TextView inside the indicator; an indicator without one is left
	 * unchanged. The value is loaded as a colour state list, here the platform's white.
	 */
	private void setWidgetColor(View  view, int value)
	{
		TextView tv = (TextView)view.findViewById(android.R.id.title);
		if (tv != null)
		{
			tv.setTextColor(getResources().getColorStateList(value));
		}	
	}

}
