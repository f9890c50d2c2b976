/*
 * Builds a three-tab screen whose tabs host AlbumActivity, DownloadedActivity and MoreActivity,
 * each tagged with its localized title. On every tab change, the window title is chosen from the
 * selected tab's tag and all tab indicators are repainted, so the selected tab gets the
 * highlighted background and the others get the plain one.
 */
package com.beltenex;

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

		Intent albumIntent = new Intent(getApplicationContext(), AlbumActivity.class);
		String strAlbumTitle = getString(R.string.tab_album_title);
		// The tag is the displayed title, which the change listener later compares against to pick
		// the window title.
		TabHost.TabSpec tabSpecAlbum = tabHost.newTabSpec(strAlbumTitle).setIndicator(strAlbumTitle, getResources().getDrawable(R.drawable.tab_album)).setContent(albumIntent);
		tabHost.addTab(tabSpecAlbum);

		Intent downIntent = new Intent(getApplicationContext(), DownloadedActivity.class);
		String strDownTitle = getString(R.string.tab_download_title);
		TabHost.TabSpec tabSpecDown = tabHost.newTabSpec(strDownTitle).setIndicator(strDownTitle, getResources().getDrawable(R.drawable.tab_download)).setContent(downIntent);
		tabHost.addTab(tabSpecDown);

		Intent moreIntent = new Intent(getApplicationContext(), MoreActivity.class);
		String strMoreTitle = getString(R.string.tab_more_title);
		TabHost.TabSpec tabSpecMore = tabHost.newTabSpec(strMoreTitle).setIndicator(strMoreTitle, getResources().getDrawable(R.drawable.tab_more)).setContent(moreIntent);
		tabHost.addTab(tabSpecMore);

		// Runs once after all tabs exist, so the first tab, which becomes current when it is
		// added, is highlighted before any change event.
		setTabBackground();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabID) {
				// Tags are compared with the title strings case-insensitively; a tag matching
				// neither the album title nor the download title, such as the more tab's, falls
				// through to the more title.
				if(tabID.equalsIgnoreCase(getString(R.string.tab_album_title)))
					setTitle(R.string.title_all_song);
				else if(tabID.equalsIgnoreCase(getString(R.string.tab_download_title)))
					setTitle(R.string.down_view_title);
				else
					setTitle(R.string.more_view_title);

				setTabBackground();
			}
		});
	}

	private void setTabBackground() {
		int tabCount = getTabHost().getTabWidget().getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View tabView = getTabHost().getTabWidget().getChildAt(i);

			// Only the indicator at the current index gets tab_s; every other one gets tab.
			if (tabHost.getCurrentTab() == i)
				tabView.setBackgroundResource(R.drawable.tab_s);
			else
				tabView.setBackgroundResource(R.drawable.tab);

			setWidgetColor(tabView, android.R.color.white);

		}
	}

	private void setWidgetColor(View view, int colorId) {
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		// An indicator without a view of id android.R.id.title is left unchanged.
		if (tv != null)
			tv.setTextColor(getResources().getColorStateList(colorId));
	}
}
