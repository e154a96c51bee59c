package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Steps shared by the web, media, links and calendar screen tests: the sample config stored as
 * MainActivity keeps it, a section opened through ModuleLauncher, waiting on the app's tasks.
 */
public final class ModuleTestSteps {

	private ModuleTestSteps() {
	}

	/** The stand-in backend's config (stubs/data/config.json), to store as it is or changed. */
	public static JsonObject config() throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "config.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Stores the config and this screen's size as MainActivity does; the app reads it again. */
	public static void store(JsonObject config) {
		Context app = RuntimeEnvironment.getApplication();
		((MainConfig) app).setWs(null);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		app.getSharedPreferences("mobappcreator_store", 0).edit().putString("appConfig", config.toString())
				.putInt("displayWidth", dm.widthPixels).putInt("displayHeight", dm.heightPixels).commit();
	}

	/** The intent ModuleLauncher starts for a tap on the section at pos in the menu. */
	public static Intent section(int pos) {
		Intent toLauncher = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", pos);
		return started(Robolectric.buildActivity(ModuleLauncher.class, toLauncher).create().get());
	}

	/** Opens (creates, starts, resumes, shows) the activity the intent names. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Runs the main looper, with the app's tasks on their own threads, until cond holds (at most
	 * 20 s). The clock moves on a little each round, so views are laid out as on a device.
	 */
	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * A fresh app process for the fly player: its one MediaPlayer and song state are static and
	 * would otherwise carry over from an earlier test. Every stream "plays" for a minute, as the
	 * start command's player does.
	 */
	public static void freshFlyPlayer() throws Exception {
		Class<?> fly = FlyMediaPlayerView.class;
		for (String name : new String[] { "mediaPlayer", "loadedUrl" })
			flyField(fly, name).set(null, null);
		flyField(fly, "currentSong").set(null, 0);
		flyField(fly, "prepared").set(null, false);
		flyField(fly, "paused").set(null, false);
		((List<?>) flyField(fly, "songs").get(null)).clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The fly player's one MediaPlayer (null until a section played). */
	public static MediaPlayer flyPlayer() {
		try {
			return (MediaPlayer) flyField(FlyMediaPlayerView.class, "mediaPlayer").get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field flyField(Class<?> fly, String name) throws Exception {
		Field f = fly.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A pull to refresh released by the user: the list calls the app's refresh listener. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase list) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(list)).onRefresh(list);
	}
}
