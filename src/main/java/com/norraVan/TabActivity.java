/*
 * Builds the main screen as three tabs, album, downloaded and more, each hosting its own activity
 * through an intent. Each tab's tag is its localized title, which the change listener matches to
 * set the window title. Every tab change repeats the background pass, so the selected tab shows
 * the highlighted drawable and the others the plain one.
 */
package com.norraVan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 整个TAB布局
 */
public class TabActivity extends android.app.TabActivity {
	private TabHost tabHost;
	private TabWidget widget;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set view
		setContentView(R.layout.tab_widget);
		
		//get tabhost object
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		tabHost.setup();
		widget = (TabWidget) findViewById(android.R.id.tabs);

		// The title string is also the tab tag, so the listener below has to compare against these
		// same string resources.
		Intent intentAll = new Intent(getApplicationContext(), AlbumActivity.class);
		String str_tab_title = getString(R.string.tab_album_title);
		TabHost.TabSpec spec = tabHost.newTabSpec(str_tab_title)
				.setIndicator(str_tab_title, getResources().getDrawable(R.drawable.tab_album))
				.setContent(intentAll);
		tabHost.addTab(spec);
		
		Intent intentDown = new Intent(getApplicationContext(), DownloadedActivity.class);
		str_tab_title = getString(R.string.tab_download_title);
		spec = tabHost.newTabSpec(str_tab_title).setIndicator(str_tab_title,
				getResources().getDrawable(R.drawable.tab_download))
				.setContent(intentDown);
		tabHost.addTab(spec);
		
		Intent intentMore = new Intent(getApplicationContext(),
				MoreActivity.class);
		str_tab_title = getString(R.string.tab_more_title);
		spec = tabHost.newTabSpec(str_tab_title)
				.setIndicator(str_tab_title,
						getResources().getDrawable(R.drawable.tab_more))
				.setContent(intentMore);
		tabHost.addTab(spec);
		
		setTabBackground();
		
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabID) {
				
				// Case is ignored when matching; any tag other than album or download, which here
				// is only the more tab, gets the more title.
				if (tabID.equalsIgnoreCase(getString(R.string.tab_album_title))) {
					TabActivity.this.setTitle(R.string.title_all_song);
				}else if(tabID.equalsIgnoreCase(getString(R.string.tab_download_title))){
					TabActivity.this.setTitle(R.string.down_view_title);
				}else{
					TabActivity.this.setTitle(R.string.more_view_title);
				}
				
				setTabBackground();
			}
		});
	}
	

	/**
	 * Backgrounds are assigned by index against the current tab, so this has to run again whenever
	 * the selection changes.
	 */
	private void setTabBackground(){
		int nCount = getTabHost().getTabWidget().getChildCount();

		for (int i = 0; i < nCount; i++) {
			View view = getTabHost().getTabWidget().getChildAt(i);
			//reset the background
			if(tabHost.getCurrentTab() == i){
				view.setBackgroundResource(R.drawable.tab_s);
			}else{
				view.setBackgroundResource(R.drawable.tab);
			}
			
			setWidgetColor(view, android.R.color.white);
		}
	}
	
	/**
	 * Colors the indicator's title TextView only when the indicator has one; the color argument is
	 * a resource ID loaded as a color state list.
	 */
	private void setWidgetColor(View view, int color){
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		if(tv != null){
			tv.setTextColor(getResources().getColorStateList(color));
		}
	}
	
	
}
