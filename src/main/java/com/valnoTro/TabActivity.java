/*
 * Hosts the main screen as three tabs, album, downloaded and more, each running its own activity.
 * Each tab's tag is its localized title, and the change listener compares tags against those same
 * strings to set the window title. setTabBackground restyles every indicator at start and after
 * each switch.
 */
package com.valnoTro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabActivity extends android.app.TabActivity
{
	private TabHost tabHost;
	private TabWidget widget;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set the tab view
		setContentView(R.layout.tab_widget);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		// first tab
		widget = (TabWidget) findViewById(android.R.id.tabs);
		Intent intentAlbum = new Intent(getApplicationContext(), AlbumActivity.class);
		String strAlbumTitle = getString(R.string.tab_album_title);
		// The tag is the title string itself, so the listener's title comparison depends on the
		// two matching.
		TabHost.TabSpec tabSpecAlbum = tabHost.newTabSpec(strAlbumTitle).setIndicator(strAlbumTitle,	getResources().getDrawable(R.drawable.tab_album)).setContent(intentAlbum);
		tabHost.addTab(tabSpecAlbum);

		Intent intentDown = new Intent(getApplicationContext(), DownloadedActivity.class);
		String strDownTitle = getString(R.string.tab_download_title);
		TabHost.TabSpec tabSpecDown = tabHost.newTabSpec(strDownTitle).setIndicator(strDownTitle, getResources().getDrawable(R.drawable.tab_download)).setContent(intentDown);
		tabHost.addTab(tabSpecDown);

		Intent intentMore = new Intent(getApplicationContext(), MoreActivity.class);
		String strMoreTitle = getString(R.string.tab_more_title);
		TabHost.TabSpec tabSpecMore = tabHost.newTabSpec(strMoreTitle).setIndicator(strMoreTitle, getResources().getDrawable(R.drawable.tab_more)).setContent(intentMore);
		tabHost.addTab(tabSpecMore);

		// Highlights the tab current after setup, the first one added, before any change event
		// arrives.
		setTabBackground();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabID)
			{
				// The album and download tags are matched by name; every other tag, the more tab,
				// gets the more title.
				if(tabID.equalsIgnoreCase(getString(R.string.tab_album_title)))
				{
					setTitle(R.string.title_all_song);
				}
				else if(tabID.equalsIgnoreCase(getString(R.string.tab_download_title)))
				{
					setTitle(R.string.down_view_title);
				}
				else
				{
					setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}
		});
	}

	private void setTabBackground()
	{
		// Gives the current tab the tab_s background and the others tab, and sets every label to
		// white.
		int tabCount = getTabHost().getTabWidget().getChildCount();
		for (int i = 0; i < tabCount; i++)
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
	
	private void setWidgetColor(View view, int color)
	{
		// android.R.id.title is the label of the default indicator view; an indicator without it
		// is left unchanged.
		TextView tv = (TextView)view.findViewById(android.R.id.title);
		if(tv != null)
		{
			tv.setTextColor(getResources().getColorStateList(color));
		}
	}
}
