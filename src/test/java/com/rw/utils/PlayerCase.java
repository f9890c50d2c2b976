/*
 * Robolectric tests of one app's PlayerActivity, SetActivity and ChooseContactActivity, run by
 * each concrete subclass with pkg from Host.pkg(this). setUp inserts three audio rows into the
 * media store. Two are under the app's 1.0 folder, named after the first two .mp3 assets, and one
 * is under Downloaded. Their paths are kept in order in paths, which the tests pass to the player
 * as its list. open builds the player and cancels its Timer, so time moves only through Host.idle
 * and through tick, which runs the timer's task by hand. field reads private activity fields by
 * reflection, and row finds a path's media-store row to compare with the defaults RingtoneManager
 * reports.
 */
package com.rw.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player, the Set screen and the contact list of one app: each app's PlayerTest runs these
 * as that app, on three ringtones in the media store, 30 s long to the media player.
 */
@RunWith(AppRunner.class)
public abstract class PlayerCase {
	private final String pkg = Host.pkg(this);
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Index i matches the row titled "Track i", with duration 10 s times (i+1) and size 2048 times
	 * (i+1) bytes.
	 */
	private final ArrayList<String> paths = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.media(30000);
		String root = Environment.getExternalStorageDirectory() + "/RingWall/" + pkg + "/";
		List<String> names = new ArrayList<String>();
		// Lists the asset root; at least two .mp3 assets are needed, taken in listing order.
		for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
			if (name.endsWith(".mp3")) {
				names.add(name);
			}
		}
		// Two bundled ringtones, each with its own background, and a download with none.
		paths.addAll(Arrays.asList(root + "1.0/" + names.get(0), root + "1.0/" + names.get(1),
				root + "Downloaded/mine.mp3"));
		for (int i = 0; i < 3; i++) {
			ContentValues values = new ContentValues();
			values.put("_data", paths.get(i));
			values.put("title", "Track " + i);
			// Gives 10000, 20000 and 30000 ms and 2048, 4096 and 6144 bytes, which the player
			// shows as 00:10 to 00:30 and 2KB to 6KB.
			values.put("duration", 10000 * (i + 1));
			values.put("_size", 2048 * (i + 1));
			values.put("mime_type", "audio/mp3");
			// Rows go to the external audio table, the same table the player and Set read.
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	private Activity player(int pos) throws Exception {
		// Opens the player on the full list, discarding the controller.
		return open(paths, pos).get();
	}

	/** The player on list (no "list" extra when null) at pos, with its lifecycle. */
	private ActivityController<? extends Activity> open(ArrayList<String> list, int pos) throws Exception {
		// cur_pos is always set, even when it is past the end of the list.
		Intent intent = new Intent().setClassName(pkg, pkg + ".PlayerActivity").putExtra("cur_pos", pos);
		if (list != null) {
			intent.putExtra("list", list);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.app(pkg, "PlayerActivity"), intent)
				.setup();
		// The test ticks the timer itself (tick), so no tick of its thread comes at a random time.
		((Timer) field(c.get(), "timer")).cancel();
		// The controller is returned so tests can pause, stop or destroy the player.
		return c;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so the field must be declared on the
		// activity class itself, not on a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A tick of the player's timer, as its thread runs it each second. */
	private static void tick(Activity a) throws Exception {
		((Runnable) field(a, "timerTask")).run();
		// Runs the UI work the task posted, so views show the tick's result before they are read.
		Host.idle(0);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	private static boolean shown(View v, int id) {
		// Checks only this view's own visibility, not its parents'.
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Activity set(String path) throws Exception {
		// Set takes the chosen sound's path in the "file" extra.
		return Host.launch(new Intent().setClassName(pkg, pkg + ".SetActivity").putExtra("file", path));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the work the click posted before the caller checks the result.
		Host.idle(0);
	}

	/** The media-store row of a path, the only one. */
	private Uri row(String path, String flag) {
		// Selects by exact _data and reads back the _id and the given flag column.
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", flag },
				"_data=?", new String[] { path }, null);
		// Exactly one row per path; a duplicate insert would fail here.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The flag, e.g. is_ringtone, must be set to 1 on that row.
		assertEquals(flag, 1, c.getInt(1));
		// The URI is built the way RingtoneManager's defaults are compared: the path's content URI
		// with the row id appended.
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(path), c.getLong(0));
		c.close();
		return uri;
	}

	@Test
	public void playPausesResumesSeeksShowsTheTimeAndPlaysAgainAfterTheEnd() throws Exception {
		Activity a = player(0);
		MediaPlayer mp = (MediaPlayer) field(a, "mediaPlayer");
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		click(a, R.id.btn_play);
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource(paths.get(0)), shadowOf(mp).getDataSource());
		assertFalse(shown(a, R.id.btn_play));
		assertTrue(shown(a, R.id.btn_pause));

		// Five seconds of playback before the pause.
		Host.idle(5000);
		click(a, R.id.btn_pause);
		assertFalse(mp.isPlaying());
		assertTrue(shown(a, R.id.btn_play));
		// Five seconds while paused, which must not move the position.
		Host.idle(5000);
		click(a, R.id.btn_play);
		tick(a);
		assertTrue(mp.isPlaying());
		// Position over duration: 5 s played of 30 s, since the paused time does not count.
		assertEquals("00:05/00:30", text(a, R.id.tv_time));

		// A drag to the middle while playing.
		((SeekBar.OnSeekBarChangeListener) a).onProgressChanged(bar, 50, true);
		Host.idle(0);
		tick(a);
		assertEquals("00:15/00:30", text(a, R.id.tv_time));
		assertEquals(50, bar.getProgress());

		// Another 15 s reaches the end at 30 s; completion shows only the duration, resets the bar
		// to 0 and brings back Play.
		Host.idle(15000);
		assertFalse(mp.isPlaying());
		assertEquals("00:30", text(a, R.id.tv_time));
		assertEquals(0, bar.getProgress());
		assertTrue(shown(a, R.id.btn_play));
		click(a, R.id.btn_play);
		assertTrue(mp.isPlaying());
	}

	@Test
	public void playOnAFileThatFailsToLoadShowsPlayAndLoadsTheFileOnceItIsThere() throws Exception {
		// The download is not there yet: setDataSource fails as for a missing file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(paths.get(2)), new FileNotFoundException(paths.get(2)));
		Activity a = player(2);
		MediaPlayer mp = (MediaPlayer) field(a, "mediaPlayer");
		click(a, R.id.btn_play);
		assertFalse(mp.isPlaying());
		assertTrue(shown(a, R.id.btn_play));
		assertFalse(shown(a, R.id.btn_pause));

		// Once it is there, Play loads it.
		ShadowMediaPlayer.resetStaticState();
		Host.media(30000);
		click(a, R.id.btn_play);
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource(paths.get(2)), shadowOf(mp).getDataSource());
	}

	@Test
	public void leavingWhilePlayingShowsPlayAndPlayStartsTheTrackAgain() throws Exception {
		ActivityController<? extends Activity> c = open(paths, 0);
		Activity a = c.get();
		MediaPlayer mp = (MediaPlayer) field(a, "mediaPlayer");
		click(a, R.id.btn_play);
		Host.idle(5000);
		// A pause and a resume without a stop are enough to stop playback.
		c.pause();
		Host.idle(0);
		c.resume();
		assertFalse(mp.isPlaying());
		assertTrue(shown(a, R.id.btn_play));
		assertFalse(shown(a, R.id.btn_pause));
		click(a, R.id.btn_play);
		assertTrue(mp.isPlaying());
	}

	@Test
	public void closingThePlayerReleasesItsMediaPlayer() throws Exception {
		ActivityController<? extends Activity> c = open(paths, 0);
		MediaPlayer mp = (MediaPlayer) field(c.get(), "mediaPlayer");
		click(c.get(), R.id.btn_play);
		// Reaching END means the player was released when the activity was destroyed.
		c.pause().stop().destroy();
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void aTapWithNoEntryToSetShowsTheNoPlayTip() throws Exception {
		// No list at all, and a position past the end of the list.
		for (ArrayList<String> list : Arrays.asList(null, paths)) {
			Host.tap(open(list, 3).get());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_no_play),
					ShadowToast.getTextOfLatestToast());
			// Cleared so the next round's check cannot pass on the previous round's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void prevAndNextShowEachEntryHiddenAtTheEndsAndATapOpensSetOnIt() throws Exception {
		Activity a = player(1);
		MediaPlayer mp = (MediaPlayer) field(a, "mediaPlayer");
		Resources res = a.getResources();
		// Raw background names: the two bundled sounds use their own file names without .mp3, and
		// the download falls back to "player".
		String[] backgrounds = { new File(paths.get(0)).getName().replace(".mp3", ""),
				new File(paths.get(1)).getName().replace(".mp3", ""), "player" };
		// Each step is {button, index}, where button 0 means no click: start at 1, Next to 2, Prev
		// to 1, Prev to 0.
		int[][] steps = { { 0, 1 }, { R.id.btn_next, 2 }, { R.id.btn_prev, 1 }, { R.id.btn_prev, 0 } };
		for (int[] step : steps) {
			int i = step[1];
			if (step[0] != 0) {
				click(a, step[0]);
				assertTrue(mp.isPlaying());
				assertEquals(DataSource.toDataSource(paths.get(i)), shadowOf(mp).getDataSource());
			}
			// For index i the time reads "00:" followed by i+1 and "0", e.g. 00:30 for i=2, and
			// the size reads 2*(i+1) plus "KB", e.g. 6KB.
			assertEquals(Arrays.asList("Track " + i, "00:" + (i + 1) + "0", 2 * (i + 1) + "KB"),
					Arrays.asList(text(a, R.id.tv_name), text(a, R.id.tv_time), text(a, R.id.tv_size)));
			// Prev is hidden on the first entry and Next on the last.
			assertEquals(i > 0, shown(a, R.id.btn_prev));
			assertEquals(i < 2, shown(a, R.id.btn_next));
			// The window background must come from the raw resource named for that entry.
			assertEquals(res.getIdentifier(backgrounds[i], "raw", pkg),
					shadowOf(shadowOf(a.getWindow()).getBackgroundDrawable()).getCreatedFromResId());
		}

		// The last step left entry 0 showing, so a tap must open Set on the first path.
		Host.tap(a);
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pkg + ".SetActivity", set.getComponent().getClassName());
		assertEquals(paths.get(0), set.getStringExtra("file"));
	}

	@Test
	public void setMakesTheRingtoneEachDefaultWithASuccessToast() throws Exception {
		// Set runs on the download, which has no default flags of its own yet.
		Activity set = set(paths.get(2));
		int[] buttons = { R.id.btn_ringtone, R.id.btn_message, R.id.btn_alarm };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM };
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		for (int i = 0; i < 3; i++) {
			click(set, buttons[i]);
			// Each button must flag the row and make it the matching system default.
			assertEquals(row(paths.get(2), flags[i]),
					RingtoneManager.getActualDefaultRingtoneUri(set, types[i]));
			assertEquals(set.getString(R.string.tip_set_success), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void setAsAlarmAndForAContactKeepTheRowsTheEarlierDefaultsPointAt() throws Exception {
		// One sound as ringtone, another as notification, then the first as alarm and for a contact.
		click(set(paths.get(0)), R.id.btn_ringtone);
		click(set(paths.get(1)), R.id.btn_message);
		Activity set = set(paths.get(0));
		click(set, R.id.btn_alarm);
		click(set, R.id.btn_contact);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM }) {
			// Both defaults must still resolve to the first sound's row after the alarm and
			// contact steps set it again.
			Cursor c = resolver.query(RingtoneManager.getActualDefaultRingtoneUri(set, type), new String[] { "_data" },
					null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(paths.get(0), c.getString(0));
			c.close();
		}
	}

	@Test
	public void contactListShowsMarksNarrowsBySearchAndATapSetsThatContactsRingtone() throws Exception {
		// Host.contacts runs before the contact button is tapped.
		Host.contacts();
		click(set(paths.get(0)), R.id.btn_contact);
		Activity choose = Host.next();
		assertEquals(pkg + ".ChooseContactActivity", choose.getClass().getName());
		assertEquals(Intent.ACTION_EDIT, choose.getIntent().getAction());
		// The picker receives the sound's row URI, which must already have its ringtone flag set.
		Uri ringtone = row(paths.get(0), "is_ringtone");
		assertEquals(ringtone, choose.getIntent().getData());
		assertEquals(choose.getString(R.string.choose_contact_title), choose.getTitle().toString());

		ListView list = (ListView) choose.findViewById(android.R.id.list);
		// Contacts in list order; only Ann is starred, and only Bob already has a custom ringtone.
		String[] names = { "Ann Lee", "Bob Stone", "Carla Lind" };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(item, R.id.row_display_name));
			assertEquals(names[i], i == 0, shown(item, R.id.row_starred));
			assertEquals(names[i], i == 1, shown(item, R.id.row_ringtone));
		}

		((EditText) choose.findViewById(R.id.search_filter)).setText("a");
		assertEquals(2, list.getAdapter().getCount());
		View carla = list.getAdapter().getView(1, null, list);
		assertEquals("Carla Lind", text(carla, R.id.row_display_name));
		// The click passes the adapter's id for Carla's row, which the screen uses to pick the
		// contact.
		list.performItemClick(carla, 1, list.getAdapter().getItemId(1));
		assertEquals(choose.getString(R.string.success_contact_ringtone), ShadowToast.getTextOfLatestToast());
		assertTrue(choose.isFinishing());
		// Exactly one contact, Carla, must now have the ringtone URI as her custom ringtone.
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { "display_name" },
				"custom_ringtone=?", new String[] { ringtone.toString() }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Carla Lind", c.getString(0));
		c.close();
	}
}
