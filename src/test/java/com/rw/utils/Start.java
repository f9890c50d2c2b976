/*
 * Asserts nothing: it walks one app through its screens in order, taking each new screen from
 * Host.next after a tap, and prints Host.show of every screen it reaches.
 */
package com.rw.utils;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command of one app (-Dapp=<app>): launches its RingWallActivity under Robolectric
 * with the host's part done (the stand-in library served too), and prints what each screen shows:
 * the splash, the tabs, the Album list, a ringtone's player, Set, the contact list, and last the
 * More tab's folder list.
 */
@RunWith(AppRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The app property only names the package's last part, so the default gives com.synenix.
		String pkg = "com." + System.getProperty("app", "synenix");
		Host.prepare();
		Host.library();
		Activity tabs = Host.splash(pkg);
		System.out.println("Splash of " + pkg + ": copied the ringtones, opened " + tabs.getLocalClassName());
		System.out.println("Tabs: " + Host.tabs(tabs));
		Activity album = Host.tab(tabs, 0);
		System.out.println(Host.show(tabs));
		System.out.println(Host.show(album));
		// The first ringtone's player, a tap on it to Set, and Set's contact list.
		((android.widget.ListView) album.findViewById(com.synenix.R.id.album_list))
				.performItemClick(null, 0, 0);
		Activity player = Host.next();
		System.out.println(Host.show(player));
		Host.tap(player);
		Activity set = Host.next();
		System.out.println(Host.show(set));
		// Host.contacts runs before Set's contact button is tapped.
		Host.contacts();
		set.findViewById(com.synenix.R.id.btn_contact).performClick();
		System.out.println(Host.show(Host.next()));
		// Back on the tab screen, the More tab.
		Activity more = Host.tab(tabs, 2);
		Host.settle();
		System.out.println(Host.show(more));
	}
}
