/*
 * Stand-in for the ad service's banner view, which can't be had here: an empty view that loads
 * and shows no ad, so the screens that place a banner run as they are.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * adSize and adUnitId are ignored here, unlike the real banner view.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
