/*
 * Builds a three-tab screen (album, downloaded, more) in which each tab hosts its own activity
 * through an intent. Each tab's tag is its localized title string, and the change listener
 * compares the selected tag against those strings to set the window title. After setup and after
 * every tab change, `setTabBackground` gives the selected indicator a different background and
 * every tab label white text.
 */
package com.lorlaLor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabActivity extends android.app.TabActivity {

	private TabHost tabHost = null;
	private TabWidget widget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_widget);

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();

		widget = (TabWidget)findViewById(android.R.id.tabs);

		Intent intentAll = new Intent(getApplicationContext(),AlbumActivity.class);
		String strAll=getString(R.string.tab_album_title);
		// The tag equals the visible title, which is what the change listener later compares
		// against.
		TabHost.TabSpec tabSpecAll = tabHost.newTabSpec(strAll).setIndicator(strAll,getResources().getDrawable(R.drawable.tab_album)).setContent(intentAll);
		tabHost.addTab(tabSpecAll);

		Intent intentDown = new Intent(getApplicationContext(),DownloadedActivity.class);
		String strDown=getString(R.string.tab_download_title);
		TabHost.TabSpec tabSpecDown = tabHost.newTabSpec(strDown).setIndicator(strDown,getResources().getDrawable(R.drawable.tab_download)).setContent(intentDown);
		tabHost.addTab(tabSpecDown);

		Intent intentMore = new Intent(getApplicationContext(),MoreActivity.class);
		String strMore=getString(R.string.tab_more_title);
		TabHost.TabSpec tabSpecMore = tabHost.newTabSpec(strMore).setIndicator(strMore,getResources().getDrawable(R.drawable.tab_more)).setContent(intentMore);
		tabHost.addTab(tabSpecMore);
		
		setTabBackground();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabID) {
				 //获取当前tab id并与之比对
				if(tabID.equalsIgnoreCase(getString(R.string.tab_album_title))){
					setTitle(R.string.title_all_song);
				}else if(tabID.equalsIgnoreCase(getString(R.string.tab_download_title))){
					setTitle(R.string.down_view_title);
				}else{
					setTitle(R.string.more_view_title);
				}
				setTabBackground();
			}
		});
	}
	
	/**
	 * Runs once after the tabs are added, while tab 0 is selected, and again on each change, so
	 * only the current indicator uses `tab_s`.
	 */
	private void setTabBackground(){
		int itabnum = getTabHost().getTabWidget().getChildCount();  
        for (int icurIndex = 0; icurIndex < itabnum; icurIndex++)   
        {  
            View view = getTabHost().getTabWidget().getChildAt(icurIndex);  
            // 改变layout的背景  
            if (tabHost.getCurrentTab() == icurIndex)
            {  
                view.setBackgroundResource(R.drawable.tab_s);
            }  
            else  
                view.setBackgroundResource(R.drawable.tab);
            
            setWidgetColor(view, android.R.color.white);
        }
	}
	
	private void setWidgetColor(View view, int color)
	 {
	   // Indicators without a standard title `TextView` are left alone; the color argument is a
	   // resource id resolved through `getColorStateList`.
	   TextView tv = (TextView)view.findViewById(android.R.id.title);
	   if (tv != null)
	   {
	     tv.setTextColor(getResources().getColorStateList(color));
	   }
	 }
}
