/*
 * Test helpers that play the device's and the user's part around an app. prepare mounts the card
 * and binds HostProvider to the media and contacts authorities, and library starts one local Jetty
 * server per JVM and routes HTTP to it through the proxy properties. splash, next, launch and tab
 * turn the intents an app starts into running activities, taking each off the started-activity
 * queue. settle, idle and media control time and playback, and show flattens a screen into text.
 */
package com.rw.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rw.stubs.HostProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it here: the SD card mounted, the network up (Robolectric's
 * default), the media store and contacts stand-in registered, and each activity that the app
 * starts, tab contents included, launched.
 */
public class Host {
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One provider class serves both the media and the contacts authority.
		Robolectric.setupContentProvider(HostProvider.class, "media");
		Robolectric.setupContentProvider(HostProvider.class, "com.android.contacts");
	}

	/**
	 * Static, so a server started once serves every later test in the same JVM.
	 */
	private static Server library;

	/**
	 * The remote ringtone library: stubs/library served by Jetty on a local port, which the apps
	 * reach through the JVM's HTTP proxy setting, so every URL_ROOT stays as written.
	 */
	public static void library() throws Exception {
		if (library == null) {
			// Port 0 lets the system pick a free port, which is read back below.
			library = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ResourceHandler files = new ResourceHandler();
			files.setBaseResource(ResourceFactory.root().newResource(Paths.get("stubs/library")));
			library.setHandler(files);
			library.start();
		}
		// Set on every call, even when the server is already running.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", "" + ((ServerConnector) library.getConnectors()[0]).getLocalPort());
	}

	/**
	 * Lets the AsyncTasks the app started run to their end (they run one after another, so a mark
	 * queued behind them runs last) and the main looper handle what they posted.
	 */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// A mark queued on the serial executor runs only after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Up to 2000 waits of 10 ms, about 20 s, idling the main looper in between so tasks
		// waiting on it can go on.
		for (int i = 0; i < 2000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
			ShadowLooper.idleMainLooper();
		}
		// One more pass for whatever the last task posted.
		ShadowLooper.idleMainLooper();
	}

	public static String pkg(Object test) {
		return test.getClass().getPackage().getName();
	}

	public static Class<? extends Activity> app(String pkg, String name) throws ClassNotFoundException {
		// asSubclass fails with ClassCastException for a class that is not an Activity.
		return Class.forName(pkg + "." + name).asSubclass(Activity.class);
	}

	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume, with the intent as its own.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The activity the app started last, launched; null when it started none. */
	public static Activity next() throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		// getNextStartedActivity removes the intent it returns, so each start is seen once.
		Intent intent = shadowOf(application).getNextStartedActivity();
		return intent == null ? null : launch(intent);
	}

	/** The splash's 3 s, then the tab screen it opens. */
	public static Activity splash(String pkg) throws ClassNotFoundException {
		Robolectric.buildActivity(app(pkg, "RingWallActivity")).setup();
		// Advances the main looper's clock by 3 s, running what falls due.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		return next();
	}

	/** Selects a tab, as a tap on it, and launches its content. */
	public static Activity tab(Activity tabs, int index) throws ClassNotFoundException {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTab(index);
		return launch(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
	}

	/**
	 * The three tabs' labels, as the tab bar shows them (Robolectric's TabHost records the specs
	 * but builds no tab bar); leaves the first tab selected.
	 */
	public static String tabs(Activity tabs) {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			host.setCurrentTab(i);
			// Labels are joined with " | ", with none before the first.
			sb.append(i == 0 ? "" : " | ").append(shadowOf(shadowOf(host).getCurrentTabSpec()).getIndicatorLabel());
		}
		host.setCurrentTab(0);
		return sb.toString();
	}

	public static void idle(long ms) {
		// Runs main-looper tasks due within ms, moving the clock forward; idle(0) runs only what
		// is already due.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * The media player's part: each source it plays is a track of ms milliseconds, ready at once,
	 * and a call in a state that does not allow it fails as on a device (e.g. start() after
	 * reset() plays nothing).
	 */
	public static void media(int ms) {
		// Every data source gets a duration of ms and a preparation delay of 0.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 0));
		// EMULATE makes each new player answer a call made in the wrong state as a device does.
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow
				.setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	/** A few contacts in the stand-in's address book: Ann starred, Bob with a ringtone of his own. */
	public static void contacts() {
		// The columns are display name, starred flag, and custom ringtone uri or null.
		String[][] rows = { { "Ann Lee", "1", null },
				{ "Bob Stone", "0", "content://media/internal/audio/media/7" }, { "Carla Lind", "0", null } };
		for (String[] row : rows) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("display_name", row[0]);
			values.put("starred", row[1]);
			values.put("custom_ringtone", row[2]);
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(android.provider.ContactsContract.Contacts.CONTENT_URI, values);
		}
	}

	/** A tap on the screen where no view takes it, so the activity's own onTouchEvent gets it. */
	public static void tap(Activity activity) {
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP };
		for (int action : actions) {
			// Down then up at (1, 1) with zero times, passed straight to onTouchEvent so no child
			// view can take it.
			activity.onTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
	}

	/** What a screen shows: its title, then each visible text, a list's rows one a line. */
	public static String show(Activity activity) {
		StringBuilder sb = new StringBuilder("[" + activity.getTitle() + "]\n");
		show(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void show(View view, StringBuilder sb) {
		// A hidden view hides its whole subtree, so nothing under it is read.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				// Each row is built fresh from the adapter, so rows off screen are shown too.
				show(adapter.getView(i, null, (ViewGroup) view), row);
				// A row's texts are joined on one line, so texts a and b on two lines become "  -
				// a | b".
				sb.append("  - ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), sb);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
	}
}
