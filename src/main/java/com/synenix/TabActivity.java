/*
 * Main screen with three tabs for album, downloads and more, each hosting its own activity through
 * an Intent. Each tab's tag is its localized title, which the change listener compares to set the
 * window title before repainting the indicators. setTabBackground gives the current indicator the
 * selected background and the others the plain one.
 */
package com.synenix;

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

        // Called once here because the listener only fires on later changes, so the first tab
        // would otherwise not get these backgrounds.
        setTabBackground();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabID) {
                // Tags are the same title strings passed to newTabSpec, so comparing against those
                // resources finds the tab; any tag matching neither album nor downloads gets the
                // more title.
                if (tabID.equalsIgnoreCase(getString(R.string.tab_album_title))) {
                    TabActivity.this.setTitle(R.string.title_all_song);
                } else if (tabID.equalsIgnoreCase(getString(R.string.tab_download_title))) {
                    TabActivity.this.setTitle(R.string.down_view_title);
                } else {
                    TabActivity.this.setTitle(R.string.more_view_title);
                }
                setTabBackground();
            }
        });
    }

    private void setTabBackground() {
        // Walks every indicator view by index: the current tab gets tab_s, the rest tab, and every
        // title is set white.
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

    private void setWidgetColor(View view, int color) {
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        // Indicators without a title view are left as they are.
        if (tv != null) {
            tv.setTextColor(this.getResources().getColorStateList(color));
        }
    }
}
