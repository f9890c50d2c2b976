/*
 * Checks, one app at a time, what a user sees from start-up to the lists. The splash test reads
 * the app's .mp3 assets and expects byte-equal copies under <sd>/RingWall/<pkg>/1.0 with one media
 * store row each. The card tests expect a blocking alert and no start, and the tab tests read back
 * each TabSpec. The list tests go through Host to launch tab contents and to drive clicks and
 * dialogs. Before each test, setUp mounts the card and registers the providers through
 * Host.prepare.
 */
package com.rw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.synenix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash, the tabs, the Album and Downloaded tabs and the resources of one app: each app's
 * AppStartTest runs these as that app.
 */
@RunWith(AppRunner.class)
public abstract class AppStartCase {
	/**
	 * Taken from the runtime class, so com.PrisaRia.AppStartTest gives com.PrisaRia, which is also
	 * the app AppRunner loads.
	 */
	private final String pkg = Host.pkg(this);

	@Before
	public void setUp() {
		Host.prepare();
	}

	private File root() {
		// The same root AlbumActivity.getAppRoot builds, without the trailing separator.
		return new File(Environment.getExternalStorageDirectory(), "RingWall/" + pkg);
	}

	private List<String> ringtones() throws Exception {
		List<String> names = new ArrayList<String>();
		// list("") gives the top-level asset names; sorting them matches the order the Album tab
		// lists its files in.
		for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
			if (name.endsWith(".mp3")) {
				names.add(name);
			}
		}
		Collections.sort(names);
		return names;
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void splashCopiesEachRingtoneOnceAndAddsItToTheMediaStore() throws Exception {
		Activity tabs = Host.splash(pkg);
		assertEquals(pkg + ".TabActivity", tabs.getClass().getName());
		List<String> names = ringtones();
		// Guards against a vacuous pass when an app ships no ringtones.
		assertFalse(names.isEmpty());
		for (String name : names) {
			// The copies are expected in the 1.0 version folder.
			File copy = new File(root(), "1.0/" + name);
			InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(name);
			assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
			asset.close();
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { "title", "mime_type", "is_ringtone", "is_alarm", "is_music" },
					"_data=?", new String[] { copy.getPath() }, null);
			// Exactly one row per path, so a second copy would show as a count of 2.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(name, c.getString(0));
			assertEquals("audio/mp3", c.getString(1));
			// Flagged as ringtone and alarm, not as music.
			assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(c.getInt(2), c.getInt(3), c.getInt(4)));
			c.close();
		}
	}

	@Test
	public void splashAlertsForAReadOnlyOrAbsentCardAndGoesNoFurtherNorWhenLeftEarly() throws Exception {
		// Each pair is a card state and the name of the string its alert must show.
		String[][] cases = { { Environment.MEDIA_MOUNTED_READ_ONLY, "sdcard_readonly" },
				{ Environment.MEDIA_REMOVED, "no_sdcard" } };
		for (String[] c : cases) {
			ShadowEnvironment.setExternalStorageState(c[0]);
			Activity splash = Robolectric.buildActivity(Host.app(pkg, "RingWallActivity")).setup().get();
			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			Resources res = splash.getResources();
			// Looked up by name in the app's own package, since each app has its own R.
			assertEquals(c[0], res.getString(res.getIdentifier(c[1], "string", pkg)),
					shadowOf(alert).getMessage().toString());
			assertFalse(shadowOf(alert).isCancelable());
			// Runs the clock past the splash's 3 s to show that nothing starts and the alert
			// stays.
			Host.idle(3000);
			assertTrue(alert.isShowing());
			assertFalse(splash.isFinishing());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
		// Back on the splash before its 3 s: the tabs don't open later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The lifecycle runs down to destroy with no idling, so any start the splash scheduled is
		// still pending.
		Robolectric.buildActivity(Host.app(pkg, "RingWallActivity")).setup().pause().stop().destroy();
		Host.idle(3000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void tabsShowTheirLabelsAndIconsAndSetTheWindowTitle() throws Exception {
		Activity tabs = Robolectric.buildActivity(Host.app(pkg, "TabActivity")).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// One row per tab: its label, its icon and the window title it must set.
		int[][] expected = { { R.string.tab_album_title, R.drawable.tab_album, R.string.title_all_song },
				{ R.string.tab_download_title, R.drawable.tab_download, R.string.down_view_title },
				{ R.string.tab_more_title, R.drawable.tab_more, R.string.more_view_title } };
		String[] contents = { "AlbumActivity", "DownloadedActivity", "MoreActivity" };
		// Going 2, 1, 0 makes each call change the selection, since tab 0 is current at start.
		for (int i = 2; i >= 0; i--) {
			host.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getCurrentTabSpec());
			assertEquals(tabs.getString(expected[i][0]), spec.getIndicatorLabel());
			// The icon is checked by the resource it was made from.
			assertEquals(expected[i][1], shadowOf(spec.getIndicatorIcon()).getCreatedFromResId());
			assertEquals(pkg + "." + contents[i], spec.getContentAsIntent().getComponent().getClassName());
			assertEquals(tabs.getString(expected[i][2]), tabs.getTitle().toString());
		}
	}

	@Test
	public void albumListsTheCopiedRingtonesAndATapPlaysFromThere() throws Exception {
		// Goes through the splash so that the ringtones are copied first.
		Activity album = Host.tab(Host.splash(pkg), 0);
		ListView list = (ListView) album.findViewById(R.id.album_list);
		List<String> names = ringtones();
		assertEquals(names.size(), list.getAdapter().getCount());
		// Row 1 is the second ringtone in name order.
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals(names.get(1), text(row, R.id.tv_title));
		assertEquals("4KB", text(row, R.id.tv_filesize));
		assertEquals("00:00", text(row, R.id.tv_time));

		// performItemClick calls the list's click listener with position 1.
		list.performItemClick(row, 1, 1);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pkg + ".PlayerActivity", play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("cur_pos", -1));
		ArrayList<String> paths = play.getStringArrayListExtra("list");
		assertEquals(names.size(), paths.size());
		// Paths are folder plus name, in the same order as the rows.
		assertEquals(new File(root(), "1.0/" + names.get(1)).getPath(), paths.get(1));
	}

	@Test
	public void downloadedListsDownloadsPlaysOnATapAndDeletesAfterAConfirm() throws Exception {
		File dir = new File(root(), "Downloaded");
		dir.mkdirs();
		File a = new File(dir, "a.mp3");
		File b = new File(dir, "b.mp3");
		// 1536 bytes is expected to read 1KB in row 0.
		Files.write(a.toPath(), new byte[1536]);
		Files.write(b.toPath(), new byte[10]);
		// A file that must not be listed, hence the count of 2.
		Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
		Activity tabs = Robolectric.buildActivity(Host.app(pkg, "TabActivity")).setup().get();
		Activity downloaded = Host.tab(tabs, 1);
		ListView list = (ListView) downloaded.findViewById(R.id.album_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1KB", text(list.getAdapter().getView(0, null, list), R.id.tv_filesize));

		// A null view is enough because the click listener does not use it.
		list.performItemClick(null, 1, 1);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pkg + ".PlayerActivity", play.getComponent().getClassName());
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), play.getStringArrayListExtra("list"));
		assertEquals(1, play.getIntExtra("cur_pos", -1));

		// A long tap on row 0, a.mp3, sent straight to the listener.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(downloaded.getString(R.string.alert_del_msg), shadowOf(confirm).getMessage().toString());
		assertTrue(a.exists());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the main looper run whatever the button click posted before the checks.
		Host.idle(0);
		assertFalse(a.exists());
		assertTrue(b.exists());
		// The count falls to 1 because the confirm refreshed the list.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void everyRIdNamesTheResourceOfThatName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		// Each nested class of the app's R is one resource type, such as string.
		for (Class<?> type : Class.forName(pkg + ".R").getClasses()) {
			// styleable holds attribute arrays and indexes, not resource ids, so it is skipped.
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field field : type.getFields()) {
				// The fields are static, so no instance is needed.
				int id = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				count++;
			}
		}
		// Guards against a vacuous pass on a nearly empty R.
		assertTrue(count > 100);
	}
}
