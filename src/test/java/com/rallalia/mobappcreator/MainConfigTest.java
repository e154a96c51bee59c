/*
 * Checks MainConfig's return-from-background handling. When the list menu is paused and stopped
 * for longer than MAX_ACTIVITY_TRANSITION_TIME_MS, wasInBackground must be set; when the menu
 * resumes, the flag must clear and the reloaded config must show the served first section's new
 * name. Pauses shorter than that window, while another screen opens, must leave the flag false and
 * keep the stored names. The class serves a temporary copy of the sample data whose config.json
 * has section 0 renamed, while each test first stores the unchanged config so the menu starts from
 * "News".
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubBackend;

/** Back from background: the backend serves a config whose first section was renamed meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class MainConfigTest {

	/**
	 * The name section 0 gets in the served copy; the first row is compared against it.
	 */
	private static final String RENAMED = "Harbour news";
	private static Path data;
	private static StubBackend backend;

	@BeforeClass
	public static void startBackendWithAChangedConfig() throws Exception {
		Path sample = Paths.get(System.getProperty("stub.data"));
		// Working on a temporary copy leaves the shared sample directory unchanged for the other
		// test classes.
		data = Files.createTempDirectory("stub-data");
		try (Stream<Path> files = Files.walk(sample)) {
			// Files.walk lists a directory before its contents, so each directory is created by
			// Files.copy before its files are copied in; the root is skipped because data already
			// exists.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(sample))
					Files.copy(p, data.resolve(sample.relativize(p).toString()));
		}
		JsonObject ws = SectionTestSupport.config();
		ws.getAsJsonArray("sections").get(0).getAsJsonObject().addProperty("name", RENAMED);
		// Only config.json is overwritten; every other file stays as in the sample.
		Files.write(data.resolve("config.json"), ws.toString().getBytes(StandardCharsets.UTF_8));
		backend = StubBackend.start(data.toFile());
	}

	@AfterClass
	public static void stopBackend() throws Exception {
		backend.stop();
		try (Stream<Path> files = Files.walk(data)) {
			// Reverse path order puts children before their parent, so each directory is already
			// empty when it is deleted.
			files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}

	/** The list menu the app opens from the stored (not yet changed) sample config. */
	private static ActivityController<ListMenu> openListMenu() throws Exception {
		// Storing the unchanged config makes the menu start from the sample names, not the renamed
		// served ones.
		SectionTestSupport.store(SectionTestSupport.config());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The controller is returned rather than the activity, so the tests can drive the menu's
		// lifecycle.
		return Robolectric.buildActivity(ListMenu.class, next).setup();
	}

	private static String firstRow(Activity menu) {
		ListView list = ((ListMenu) menu).getListView();
		// Row 0 is built fresh from the adapter, so the text reflects the adapter's current data
		// rather than a cached view.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label)).getText().toString();
	}

	private static void passes(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void returnFromBackgroundReloadsTheConfigAndTheMenuShowsTheChange() throws Exception {
		ActivityController<ListMenu> menu = openListMenu();
		MainConfig app = (MainConfig) menu.get().getApplication();
		assertEquals("News", firstRow(menu.get()));

		menu.pause().stop();
		// 100 ms past the transition window, so the background flag is expected to be set by now.
		passes(MainConfig.MAX_ACTIVITY_TRANSITION_TIME_MS + 100);
		assertTrue(app.wasInBackground);
		menu.restart().resume();
		assertFalse(app.wasInBackground);
		// The reload is asynchronous, so the test polls until the first row reads RENAMED.
		SectionTestSupport.waitFor("the renamed first row", () -> RENAMED.equals(firstRow(menu.get())));
	}

	@Test
	public void aQuickSwitchBetweenScreensIsNotAReturnFromBackground() throws Exception {
		ActivityController<ListMenu> menu = openListMenu();
		MainConfig app = (MainConfig) menu.get().getApplication();
		menu.pause();
		// 100 ms short of the window: the next screen opens before the window runs out.
		passes(MainConfig.MAX_ACTIVITY_TRANSITION_TIME_MS - 100);
		ActivityController<WebViewController> about = Robolectric.buildActivity(WebViewController.class,
				new Intent(app, WebViewController.class).putExtra("section_pos", 5).putExtra("section_id", "106")
						.putExtra("html_url", "https://admin.appbuilder.example/pages/about.html")).setup();
		menu.stop();
		// Even after 10 s the flag stays false, because another screen was shown within the
		// window.
		passes(10000);
		assertFalse(app.wasInBackground);

		about.pause();
		passes(MainConfig.MAX_ACTIVITY_TRANSITION_TIME_MS - 100);
		// The menu comes back within the window, and the about screen is stopped and destroyed
		// only afterwards, in the order a back step produces.
		menu.restart().resume();
		about.stop().destroy();
		passes(10000);
		assertFalse(app.wasInBackground);
		// The first row keeps the stored name, which shows no reload took place.
		assertEquals("News", firstRow(menu.get()));
	}
}
