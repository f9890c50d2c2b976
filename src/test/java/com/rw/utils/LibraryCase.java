/*
 * Robolectric tests of the More tab's folder list, the MoreFileActivity folder screens, and their
 * preview and download buttons, checked against the files under stubs/library/ringtone_lib. The
 * class is abstract, and pkg comes from Host.pkg(this), so each concrete subclass runs the same
 * tests as its own app. Every test starts from setUp's Host.prepare and Host.library, opens
 * screens through Host or an ActivityController, taps rows or their buttons, and checks lists,
 * dialogs, toasts, broadcasts and files on storage. URLs are built by reading the static URL_ROOT
 * of MoreActivity or MoreFileActivity by reflection. Two tests answer the screens' requests with a
 * local HttpServer from serve, which points http.proxyPort at it.
 */
package com.rw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab and the library folders of one app, against the stand-in library that
 * Host.library serves (stubs/library): each app's LibraryTest runs these as that app.
 */
@RunWith(AppRunner.class)
public abstract class LibraryCase {
	/**
	 * Taken from the running subclass, so screen class names and the storage folder below follow
	 * whichever app runs the tests.
	 */
	private final String pkg = Host.pkg(this);
	/**
	 * A relative path, so it resolves against the working directory; the tests read expected sizes
	 * and bytes from it.
	 */
	private final File lib = new File("stubs/library/ringtone_lib");

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.library();
	}

	private File root() {
		// The app's folder on external storage, e.g. RingWall/com.synenix when pkg is com.synenix;
		// downloads are expected in its Downloaded subfolder.
		return new File(Environment.getExternalStorageDirectory(), "RingWall/" + pkg);
	}

	private static ListView list(Activity activity) {
		// The More tab and the folder screen both use the fold_list id, so this one lookup serves
		// both.
		return (ListView) activity.findViewById(R.id.fold_list);
	}

	private static View row(Activity activity, int position) {
		ListView list = list(activity);
		// Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
		// data for any position, not a view laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The More tab, loaded. */
	private Activity more(Activity tabs) throws Exception {
		// Index 2 is the More tab; settling afterwards lets its folder list load before the test
		// reads it.
		Activity more = Host.tab(tabs, 2);
		Host.settle();
		return more;
	}

	/** A tap on a folder of the More tab, and the folder screen it opens, loaded. */
	private Activity folder(Activity more, int position) throws Exception {
		// No row view is passed, and the position doubles as the id.
		list(more).performItemClick(null, position, position);
		Activity files = Host.next();
		Host.settle();
		return files;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 2000 times with 10 ms sleeps, so it gives up after roughly 20 s plus idle
		// time; each round calls Host.idle(0) before sleeping, so main-thread work posted by
		// background tasks gets a chance to run.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Host.idle(0);
			Thread.sleep(10);
		}
		// Checks once more, so a timeout ends as a plain assertion failure rather than a silent
		// pass.
		assertTrue(done.getAsBoolean());
	}

	/** Whether the app asked the media scanner for the file, its download's last step. */
	private static boolean scanned(File file) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Locked while streamed, because a download finishing on another thread may add a
		// broadcast during the check.
		synchronized (sent) {
			return sent.stream().anyMatch(i -> ("file://" + file.getPath()).equals(i.getDataString()));
		}
	}

	@Test
	public void moreTabListsTheFoldersAFolderItsFilesAndBackAsksToRateOrQuit() throws Exception {
		Activity more = more(Host.splash(pkg));
		// Folder titles and the counts shown beside them, in list order.
		String[][] folders = { { "Pop", "(2)" }, { "Rock", "(1)" }, { "Others", "(1)" } };
		assertEquals(folders.length, list(more).getAdapter().getCount());
		for (int i = 0; i < folders.length; i++) {
			assertEquals(folders[i][0], text(row(more, i), R.id.tv_title));
			assertEquals(folders[i][1], text(row(more, i), R.id.tv_time));
		}

		// Position 0 is Pop, whose screen must be the app's own MoreFileActivity.
		Activity files = folder(more, 0);
		assertEquals(pkg + ".MoreFileActivity", files.getClass().getName());
		String[] names = { "pop_one.mp3", "pop_two.mp3" };
		assertEquals(names.length, list(files).getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(files, i), R.id.tv_title));
			// The expected time is i+1 seconds, so the first row reads item_times followed by "1s"
			// and the second by "2s".
			assertEquals(files.getString(R.string.item_times) + (i + 1) + "s", text(row(files, i), R.id.tv_time));
			// The size text is item_length followed by the byte length of the matching file under
			// lib.
			assertEquals(files.getString(R.string.item_length) + new File(lib, "Pop/" + names[i]).length(),
					text(row(files, i), R.id.tv_filesize));
		}

		// Only the key-down event is sent; Back must raise the rate dialog and leave the activity
		// running.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertEquals(more.getString(R.string.txt_rate), shadowOf(quit).getMessage().toString());
		assertFalse(more.isFinishing());
	}

	@Test
	public void previewStreamsTheFileAndItsDialogTurnsToPlaying() throws Exception {
		// URL_ROOT is a static field read by reflection; pop_two.mp3 is row 1 of Pop.
		String url = Class.forName(pkg + ".MoreActivity").getField("URL_ROOT").get(null) + "Pop/pop_two.mp3";
		// Registers a 2000 ms duration for this URL so the shadow player can load it; row 0's file
		// gets no entry.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each new player's shadow so the wait below can check the first one's state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Activity files = folder(more(Host.splash(pkg)), 0);

		row(files, 1).findViewById(R.id.btn_preview).performClick();
		final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Ready only when the dialog's message has turned to msg_playing and the first player has
		// reached STARTED.
		await(() -> files.getString(R.string.msg_playing).equals("" + shadowOf(dialog).getMessage())
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void previewPlaysAgainAfterBackItsStopWorksAfterLeavingAndAFailedStreamShowsTheError() throws Exception {
		// The Pop folder's URL; only pop_two.mp3 gets media info, so pop_one.mp3 cannot be loaded.
		String url = Class.forName(pkg + ".MoreActivity").getField("URL_ROOT").get(null) + "Pop/";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "pop_two.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// EMULATE makes calls in a wrong player state report errors as a device would, instead
			// of being ignored, so a release followed by a Stop is exercised realistically.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		// Opened directly on the Pop folder, with the controller kept so the test can drive the
		// lifecycle.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.app(pkg, "MoreFileActivity"),
				new Intent().putExtra("cur_url_dir", url)).setup();
		Host.settle();
		final Activity files = c.get();
		final String playing = files.getString(R.string.msg_playing);

		// Playing, the dialog closed with Back, then a preview again: it plays again.
		row(files, 1).findViewById(R.id.btn_preview).performClick();
		final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		await(() -> playing.equals("" + shadowOf(dialog).getMessage())
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// cancel is what Back does to the dialog.
		dialog.cancel();
		row(files, 1).findViewById(R.id.btn_preview).performClick();
		// The wait reads the same dialog object and still the first player, so a second preview
		// must reuse both.
		await(() -> playing.equals("" + shadowOf(dialog).getMessage())
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

		// Away and back while it plays (onStop releases the player), then Stop: the dialog closes.
		c.pause().stop().restart().start().resume();
		Host.settle();
		// The positive button is the dialog's Stop.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted dismissal before the dialog is checked.
		Host.idle(0);
		assertFalse(dialog.isShowing());

		// A file the player can't stream: the dialog closes and the screen's error message shows.
		final String error = files.getString(R.string.msg_error);
		// Row 0 is pop_one.mp3, which has no media info, so the stream fails.
		row(files, 0).findViewById(R.id.btn_preview).performClick();
		// The playing dialog must close, and the newest dialog must carry msg_error.
		await(() -> !dialog.isShowing()
				&& error.equals("" + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
	}

	@Test
	public void downloadWritesTheWholeFileIntoDownloadedOnlyOnce() throws Exception {
		Activity tabs = Host.splash(pkg);
		Activity more = more(tabs);
		Activity files = folder(more, 0);
		// Downloads are expected under the app's folder in Downloaded, with the file's own name.
		final File dest = new File(root(), "Downloaded/pop_two.mp3");
		row(files, 1).findViewById(R.id.btn_download).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The media-scan broadcast comes last in a download, so waiting for it and for the
		// progress dialog to close means the file is complete.
		await(() -> scanned(dest) && !progress.isShowing());
		// Compares byte for byte with the library's source file.
		assertArrayEquals(Files.readAllBytes(new File(lib, "Pop/pop_two.mp3").toPath()), Files.readAllBytes(dest.toPath()));
		// Tab 1 lists the downloaded files; it must now hold exactly this file.
		ListView downloaded = (ListView) Host.tab(tabs, 1).findViewById(R.id.album_list);
		assertEquals(1, downloaded.getAdapter().getCount());
		assertEquals("pop_two.mp3", text(downloaded.getAdapter().getView(0, null, downloaded), R.id.tv_title));

		row(files, 1).findViewById(R.id.btn_download).performClick();
		// A second download of the same file only shows the already-existed toast.
		assertEquals(files.getString(R.string.tip_file_existed), ShadowToast.getTextOfLatestToast());

		// Others, at position 2, lists an entry that points into Pop by a relative name.
		Activity others = folder(more, 2);
		assertEquals("../Pop/pop_one.mp3", text(row(others, 0), R.id.tv_title));
		row(others, 0).findViewById(R.id.btn_download).performClick();
		// Downloading that entry must not create a Pop folder under the app's root.
		assertFalse(new File(root(), "Pop").exists());
	}

	/**
	 * Serves body for every request the apps send through the HTTP proxy, in the library's stead,
	 * once go is open; asked counts the requests down.
	 */
	private static com.sun.net.httpserver.HttpServer serve(byte[] body,
			java.util.concurrent.CountDownLatch asked, java.util.concurrent.CountDownLatch go) throws Exception {
		// Port 0 lets the system pick a free port; the loopback address keeps the server local.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			// Counted down before blocking, so the test knows a request has arrived while the
			// response is still held back.
			asked.countDown();
			try {
				// Waits at most 10 s; after a timeout or an interrupt it answers anyway.
				go.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The exact body length is sent, so the response is not chunked.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Only the port is set here, from the port actually bound.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void aTapOnARingtoneOpensNothingAndOnAFolderDuringARefreshOpensIt() throws Exception {
		Activity pop = folder(more(Host.splash(pkg)), 0);
		// Row 1 of Pop is a ringtone file, and tapping it must start no activity.
		list(pop).performItemClick(null, 1, 1);
		assertNull(Host.next());

		// The library's root in a folder screen, refreshed on a return to it while its index is slow.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.app(pkg, "MoreFileActivity")).setup();
		Host.settle();
		java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
		java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
		com.sun.net.httpserver.HttpServer server = serve(Files.readAllBytes(new File(lib, "index1.xml").toPath()), asked, go);
		// Returning to the screen triggers the refresh whose index request the server holds.
		c.pause().stop().restart().start().resume();
		// Makes sure the refresh is in flight before the tap below.
		assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS));
		// Position 2 of the root is Others.
		list(c.get()).performItemClick(null, 2, 2);
		// The started intent is read before the refresh is released, so it comes from the list as
		// it was before the refresh.
		Intent others = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Releases the held response; the refresh then completes with index1.xml.
		go.countDown();
		Host.settle();
		server.stop(0);
		String url = (String) Class.forName(pkg + ".MoreFileActivity").getField("URL_ROOT").get(null);
		// The Others folder's URL is URL_ROOT plus "Others/".
		assertEquals(url + "Others/", others.getStringExtra("cur_url_dir"));
		// After the refresh the root still lists three folders.
		assertEquals(3, list(c.get()).getAdapter().getCount());
	}

	/** The folder screen's progress dialog, showing the error text. */
	private static void assertShowsError(Activity files) {
		// The folder screen reports errors in its progress dialog, so the latest dialog is cast to
		// ProgressDialog.
		ProgressDialog error = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		// Prefixing "" turns a null message into the text "null" instead of throwing, so the
		// comparison just fails.
		assertEquals(files.getString(R.string.msg_error), "" + shadowOf(error).getMessage());
	}

	@Test
	public void aFolderShowsTheErrorForAnIndexItCannotRead() throws Exception {
		String url = (String) Class.forName(pkg + ".MoreFileActivity").getField("URL_ROOT").get(null);
		// Two items; the second's FileSize is "1 KB", text rather than a number like the first's.
		byte[] bad = ("<item><name>a.mp3</name><Type>1</Type><FileSize>1</FileSize><Duration>1</Duration></item>\n"
				+ "<item><name>b.mp3</name><Type>1</Type><FileSize>1 KB</FileSize><Duration>2</Duration></item>\n").getBytes("utf-8");
		// A folder the library does not have, so its index fetch fails.
		Activity missing = Host.launch(new Intent().setClassName(pkg, pkg + ".MoreFileActivity").putExtra("cur_url_dir", url + "Missing/"));
		Host.settle();
		// The first case is a fetch that fails; the second below is an index that cannot be read.
		assertShowsError(missing);
		// The go latch is already open at zero, so every request is answered at once with the bad
		// index.
		com.sun.net.httpserver.HttpServer server = serve(bad, new java.util.concurrent.CountDownLatch(1), new java.util.concurrent.CountDownLatch(0));
		// The root index is now fetched through the proxy and receives the bad body.
		Activity broken = Host.launch(new Intent().setClassName(pkg, pkg + ".MoreFileActivity"));
		Host.settle();
		server.stop(0);
		assertShowsError(broken);
	}

	@Test
	public void aFailedFetchToastsAndNoNetworkAlertsWithoutFailingLater() throws Exception {
		String url = Class.forName(pkg + ".MoreActivity").getField("URL_ROOT").get(null) + "Missing/";
		// A folder missing from the library, opened in the More screen itself.
		Activity more = Host.launch(new Intent().setClassName(pkg, pkg + ".MoreActivity").putExtra("cur_url_dir", url));
		Host.settle();
		// The More screen reports a failed fetch with a toast, not a dialog.
		assertEquals(more.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());

		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both mobile and Wi-Fi info leaves the app with no network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		AlertDialog last = null;
		for (String screen : new String[] { "MoreActivity", "MoreFileActivity" }) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.app(pkg, screen)).setup();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Each screen must raise an alert of its own, not leave the previous one as the
			// latest.
			assertNotSame(last, alert);
			last = alert;
			assertEquals(app.getString(R.string.no_network_msg), shadowOf(alert).getMessage().toString());
			// The toast count before the round trip; the check below needs it to stay the same.
			int toasts = ShadowToast.shownToastCount();
			c.pause().stop().restart().start().resume();
			Host.settle();
			// onCreate set up no folder or views, so the resume loads nothing and no fetch fails:
			// no toast, and no error dialog over the alert.
			assertEquals(toasts, ShadowToast.shownToastCount());
			assertSame(alert, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void leavingTheMoreTabWhileItLoadsHidesItsProgress() throws Exception {
		// The load waits behind this, as behind a slow download, until the screen is left.
		java.util.concurrent.CountDownLatch download = new java.util.concurrent.CountDownLatch(1);
		// The AsyncTask serial executor runs one task at a time, so a load queued after this
		// blocked task cannot start until the latch opens.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				download.await();
			} catch (InterruptedException e) {
			}
		});
		Dialog progress;
		try {
			// The screen's load is queued behind the blocker, so its progress dialog is still up.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.app(pkg, "MoreActivity")).setup();
			progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// Leaving the screen while the load is still pending.
			c.pause().stop();
		} finally {
			// Released in finally, so a failed assertion cannot leave the shared serial executor
			// blocked for later tests.
			download.countDown();
		}
		// Lets the released load finish; its progress must then be hidden.
		Host.settle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void aFolderWhoseNameHoldsASpaceOpens() throws Exception {
		// The Themes folder holds a subfolder whose name contains a space.
		String url = Class.forName(pkg + ".MoreActivity").getField("URL_ROOT").get(null) + "Themes/";
		Activity more = Host.launch(new Intent().setClassName(pkg, pkg + ".MoreActivity").putExtra("cur_url_dir", url));
		Host.settle();
		assertEquals("Soft Bells", text(row(more, 0), R.id.tv_title));
		// Opening it must reach the folder's single file.
		Activity files = folder(more, 0);
		assertEquals(1, list(files).getAdapter().getCount());
		assertEquals("bells.mp3", text(row(files, 0), R.id.tv_title));
	}
}
