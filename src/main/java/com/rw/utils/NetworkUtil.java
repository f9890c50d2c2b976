/*
 * Reports whether Wi-Fi or mobile data is connected by asking the connectivity service about each
 * type; a missing service means false.
 */
package com.rw.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager == null)
			return false;
		else {
			// Connected if either Wi-Fi or mobile data is connected
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Other transports, such as Ethernet, are not checked and so count as offline.
			return ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
					|| (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED));
		}
	}
}
