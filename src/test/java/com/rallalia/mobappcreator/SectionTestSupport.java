package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.LruCache;
import com.koushikdutta.urlimageviewhelper.SoftReferenceHashTable;
import com.koushikdutta.urlimageviewhelper.UrlDownloader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.ralronia.app_29529_32071.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Helpers shared by the app's tests: the sample config (stubs/data) stored as MainActivity keeps
 * it, a section opened through ModuleLauncher, waiting on the app's tasks, lists and pulls.
 */
public final class SectionTestSupport {
	private SectionTestSupport() {
	}

	/** The stand-in backend's config (stubs/data/config.json), to store as it is or changed. */
	public static JsonObject config() throws Exception {
		// Reads config.json on every call, so a change made to one copy never leaks into another
		// test.
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "config.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public static JsonObject section(JsonObject config, int pos) {
		return config.getAsJsonArray("sections").get(pos).getAsJsonObject();
	}

	/** Stores the config and this screen's size as MainActivity does; the app reads it again. Returns it. */
	public static JsonObject store(JsonObject config) {
		Context app = RuntimeEnvironment.getApplication();
		((MainConfig) app).setWs(null);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// commit() writes synchronously, so an activity built right after sees these values.
		app.getSharedPreferences("mobappcreator_store", 0).edit().putString("appConfig", config.toString())
				.putInt("displayWidth", dm.widthPixels).putInt("displayHeight", dm.heightPixels).commit();
		return config;
	}

	/** Stores the sample config with another menu type; returns it. */
	public static JsonObject storeWithMenuType(String menuType) throws Exception {
		JsonObject config = config();
		config.getAsJsonObject("config").addProperty("menuType", menuType);
		return store(config);
	}

	/** The screen ModuleLauncher opens for a tap on section pos of the menu (as ListMenu sends it). */
	public static Intent sectionIntent(int pos) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", pos));
	}

	/** Runs ModuleLauncher with the intent a screen sent it and gives the intent it starts. */
	public static Intent launch(Intent toLauncher) {
		// Only onCreate runs; ModuleLauncher chooses and starts its target there.
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, toLauncher).create().get();
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** Opens (creates, starts, resumes, shows) the activity the intent names. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity a started (null if none). */
	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The next activity a starts, waiting for the app's tasks (at most 20 s). */
	public static Intent nextStarted(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// A one-element array because the lambda cannot assign a local. It keeps the intent the
		// check took, since getNextStartedActivity removes it from the queue.
		waitFor("a started activity", () -> (next[0] = next(a)) != null);
		return next[0];
	}

	/** Lets the main looper (and the clock, a little) run until cond holds; the app's tasks run on real threads. */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// Real wall-clock deadline: the app's tasks run on real threads, which the looper's fake
		// clock alone would not let finish.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the looper 20 ms of fake time per round so posted and delayed results get
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Gives the real threads time to progress between checks.
			Thread.sleep(20);
		}
	}

	/** The pull-to-refresh list of a feed or category screen. */
	public static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The app's own adapter of a list (without the pull-to-refresh header and footer). */
	public static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	public static View row(ListView list, int i) {
		return data(list).getView(i, null, list);
	}

	/** A tap on data row i of a pull-to-refresh list (the list's header is position 0). */
	public static void tapRow(ListView list, int i) {
		// Shifts past the list's headers; with one pull-to-refresh header, data row 0 is position
		// 1.
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(row(list, i), position, list.getAdapter().getItemId(position));
	}

	/** A private field of a library view (the listener a real pull or scroll would call). */
	public static Object field(Object o, Class<?> declaring, String name) throws Exception {
		Field f = declaring.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A pull to refresh as the user's release does it: the view turns to refreshing and calls the app's listener. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase view) throws Exception {
		// Puts the view into its refreshing state first, as a release would, so isRefreshing()
		// turns false only when the app completes the refresh.
		view.setRefreshing(false);
		((PullToRefreshBase.OnRefreshListener) field(view, PullToRefreshBase.class, "mOnRefreshListener")).onRefresh(view);
	}

	/**
	 * A fresh app process for the fly player: its one MediaPlayer and song state are static and
	 * would otherwise carry over from an earlier test. Every stream "plays" for a minute, as the
	 * start command's player does.
	 */
	public static void freshFlyPlayer() throws Exception {
		Class<?> fly = FlyMediaPlayerView.class;
		// Resets the player's static fields; otherwise a MediaPlayer from an earlier test would be
		// reused with its song and state.
		for (String name : new String[] { "mediaPlayer", "loadedUrl" })
			flyField(fly, name).set(null, null);
		flyField(fly, "currentSong").set(null, 0);
		flyField(fly, "prepared").set(null, false);
		flyField(fly, "paused").set(null, false);
		((List<?>) flyField(fly, "songs").get(null)).clear();
		// Every source reports a duration of 60000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The fly player's one MediaPlayer (null until a section played). */
	public static MediaPlayer flyPlayer() {
		try {
			// A null object reads the static field.
			return (MediaPlayer) field(null, FlyMediaPlayerView.class, "mediaPlayer");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field flyField(Class<?> fly, String name) throws Exception {
		Field f = fly.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * UrlImageViewHelper keeps its loads and pictures in static state, which outlives a test: a
	 * load an earlier test left running (its rows may ask even while the test ends) finishes later
	 * into the shared caches. Each test lets those finish (for a few seconds at most), then starts
	 * with the library's caches and lists empty.
	 */
	private static void forgetImageLoads() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for earlier loads, advancing the looper so their callbacks run.
		while (UrlImageViewHelper.getPendingDownloads() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		((Map<?, ?>) field(null, UrlImageViewHelper.class, "mPendingDownloads")).clear();
		((Map<?, ?>) field(null, UrlImageViewHelper.class, "mPendingViews")).clear();
		Object live = field(null, UrlImageViewHelper.class, "mLiveCache");
		((Map<?, ?>) field(live, SoftReferenceHashTable.class, "mTable")).clear();
		LruCache<?, ?> dead = (LruCache<?, ?>) field(null, UrlImageViewHelper.class, "mDeadCache");
		// The dead cache may not exist, so it is evicted only when present.
		if (dead != null)
			dead.evictAll();
	}

	/**
	 * The URLs the app asks UrlImageViewHelper for. A URL that is not in its caches reaches the
	 * downloaders, where it is recorded; one a picture is made for without a download (a bitmap an
	 * earlier test's view left in the library's "dead" cache, which its finalizer fills) is in the
	 * live cache, emptied by forgetImageLoads, or still loading.
	 */
	static final class ImageUrls implements UrlDownloader {
		final List<String> urls = new CopyOnWriteArrayList<String>();

		/** Forgets the loads of earlier tests (forgetImageLoads), then records. */
		ImageUrls start() throws Exception {
			forgetImageLoads();
			// Inserted first so it sees every URL before the library's own downloaders.
			UrlImageViewHelper.getDownloaders().add(0, this);
			return this;
		}

		void stop() {
			UrlImageViewHelper.getDownloaders().remove(this);
		}

		boolean asked(String url) throws Exception {
			Object live = field(null, UrlImageViewHelper.class, "mLiveCache");
			// A URL counts as asked if it was recorded, is already in the live cache or is still
			// pending.
			return urls.contains(url) || ((Map<?, ?>) field(live, SoftReferenceHashTable.class, "mTable")).containsKey(url)
					|| ((Map<?, ?>) field(null, UrlImageViewHelper.class, "mPendingDownloads")).containsKey(url);
		}

		@Override
		public boolean canDownloadUrl(String url) {
			urls.add(url);
			// Declining passes the URL on to the next downloader, so images still load normally.
			return false;
		}

		@Override
		public boolean allowCache() {
			return true;
		}

		@Override
		public void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable completion) {
		}
	}
}
