/*
 * Tests an MLVC section's category tree through the same launch path the app uses. Each screen
 * opens through ModuleLauncher, the intent it started builds a CatsViewController, and the test
 * waits until that list has an adapter. A StubBackend serves the directory named by the stub.data
 * property to the whole class. setUp parses the same category file, so the expected names and
 * MLIDs come from the served data. List positions are one past the wrapped adapter's indexes, so
 * position 1 is View all and position 2 the first category.
 */
package com.rallalia.mobappcreator.ML;

import static com.rallalia.mobappcreator.SectionTestSupport.config;
import static com.rallalia.mobappcreator.SectionTestSupport.list;
import static com.rallalia.mobappcreator.SectionTestSupport.pull;
import static com.rallalia.mobappcreator.SectionTestSupport.store;
import static com.rallalia.mobappcreator.SectionTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CatsViewControllerTest {
	/**
	 * Read when the class loads. Without a stub.data property Paths.get gets null and throws, so
	 * the class fails before any test runs.
	 */
	private static final Path DATA = Paths.get(System.getProperty("stub.data"));
	/**
	 * Static, so the class-level start and stop own it. The offline test stops it and starts a new
	 * one in finally, so later tests still find it running.
	 */
	private static StubBackend backend;
	/**
	 * JUnit creates a new instance for each test, so this starts at 0 each time before setUp scans
	 * forward.
	 */
	private int sectionPos;
	/**
	 * The number of category levels (MELI_catDeep) a tap walks down before it opens items instead
	 * of subcategories.
	 */
	private int depth;
	private JsonArray cats;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(DATA.toFile());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		JsonArray sections = store(config()).getAsJsonArray("sections");
		// Scans for the first section typed MLVC. With none, get runs past the end of the array
		// and setUp throws.
		while (!sections.get(sectionPos).getAsJsonObject().get("type").getAsString().equals("MLVC"))
			sectionPos++;
		String secID = sections.get(sectionPos).getAsJsonObject().get("sectionID").getAsString();
		depth = sections.get(sectionPos).getAsJsonObject().get("MELI_catDeep").getAsInt();
		// The category file is the sectionID plus _cats.json under ml/. Each entry has name, MLID
		// and parent, and top-level entries have "" as parent.
		cats = JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve("ml/" + secID + "_cats.json")),
				StandardCharsets.UTF_8)).getAsJsonArray();
	}

	@Test
	public void categoryAboveTheDepthOpensItsSubcategoriesOneLevelDown() throws Exception {
		CatsViewController top = launch(new Intent().putExtra("section_pos", sectionPos));
		List<String> expected = children("");
		assertEquals(expected, names(top));

		Intent tap = tap(top, 2); // the first category, below "View all"
		assertEquals(ModuleLauncher.class.getName(), tap.getComponent().getClassName());
		CatsViewController level1 = launch(tap);
		// After one tap from the top, cat_level is 1. The list must then show the children of the
		// tapped category, found through its MLID.
		assertEquals(1, level1.getIntent().getIntExtra("cat_level", -1));
		assertEquals(children(mlid(expected.get(0))), names(level1));
	}

	@Test
	public void atTheDepthACategoryAndViewAllOpenTheItems() throws Exception {
		CatsViewController top = launch(new Intent().putExtra("section_pos", sectionPos));
		// View all at position 1 opens the item list directly, even at the top level.
		Intent viewAll = tap(top, 1);
		assertEquals(ItemsViewController.class.getName(), viewAll.getComponent().getClassName());

		CatsViewController level = top;
		// Descends depth times, always through the first category, so level ends at the deepest
		// level that still lists categories.
		for (int i = 0; i < depth; i++)
			level = launch(tap(level, 2));
		String deepest = names(level).get(0);
		// Guards the sample data: if the deepest category had no children, the next check would
		// pass without proving that the depth stops the descent.
		assertFalse("the sample has categories below the depth", children(mlid(deepest)).isEmpty());
		Intent items = tap(level, 2);
		assertEquals(ItemsViewController.class.getName(), items.getComponent().getClassName());
		// The item list is narrowed by the tapped category's MLID, passed as cat_id.
		assertEquals(mlid(deepest), items.getStringExtra("cat_id"));
	}

	@Test
	public void withoutTheServiceAPullKeepsTheCategoriesAndAnUncachedOneSaysNothingWasFound() throws Exception {
		CatsViewController top = launch(new Intent().putExtra("section_pos", sectionPos));
		// Stopped only after the top level has loaded, so from here the app has just what it
		// already fetched or stored.
		backend.stop();
		try {
			PullToRefreshBase<?> view = (PullToRefreshBase<?>) top.findViewById(R.id.pull_refresh_list);
			pull(view);
			// The failed reload must leave the top categories exactly as they were. waitFor polls
			// until the refresh indicator stops.
			waitFor("the reload", () -> !view.isRefreshing());
			assertEquals(children(""), names(top));

			// This level was never fetched before the stop, so it opens with no rows and toasts
			// no_items_found.
			CatsViewController sub = launch(tap(top, 2));
			assertEquals(new ArrayList<String>(), names(sub));
			assertEquals(sub.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarting in finally keeps the shared backend up for later tests even when an
			// assertion fails, and stopBackend later stops this new instance.
			backend = StubBackend.start(DATA.toFile());
		}
	}

	// --- helpers ---

	/** Names of the categories below a parent ("" for the top), in the served order. */
	private List<String> children(String parent) {
		List<String> out = new ArrayList<String>();
		// Keeps the JSON array's order, and the tests compare it with the row order, so the app
		// must show categories in the order they were served.
		for (JsonElement e : cats)
			if (e.getAsJsonObject().get("parent").getAsString().equals(parent))
				out.add(e.getAsJsonObject().get("name").getAsString());
		return out;
	}

	/**
	 * Returns the MLID of the first category with this name, so a repeated name resolves to its
	 * first entry. An unknown name throws an AssertionError carrying the name.
	 */
	private String mlid(String name) {
		for (JsonElement e : cats)
			if (e.getAsJsonObject().get("name").getAsString().equals(name))
				return e.getAsJsonObject().get("MLID").getAsString();
		throw new AssertionError(name);
	}

	/** Runs ModuleLauncher with the extras of a menu tap or a category tap, opens what it starts. */
	private static CatsViewController launch(Intent extras) throws Exception {
		// Copies the given extras onto an explicit ModuleLauncher intent. Callers can pass a bare
		// intent holding only section_pos, or the intent a category tap started.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtras(extras);
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(CatsViewController.class.getName(), next.getComponent().getClassName());
		CatsViewController c = Robolectric.buildActivity(CatsViewController.class, next).setup().get();
		// The list gets its adapter once the categories arrive, so an adapter present means the
		// first load is done.
		waitFor("the categories", () -> list(c).getAdapter() != null);
		return c;
	}

	private static Intent tap(CatsViewController c, int position) {
		// A null view is enough here because the assertions depend only on the position passed.
		// Returns the started intent, or null if nothing was started.
		list(c).performItemClick(null, position, position);
		return shadowOf(c).getNextStartedActivity();
	}

	/** The category rows after "View all". */
	private static List<String> names(CatsViewController c) {
		ArrayAdapter<?> rows = (ArrayAdapter<?>) ((HeaderViewListAdapter) list(c).getAdapter()).getWrappedAdapter();
		// Each row is a String array with the name first. Index 0 must carry the view_all label,
		// and the rows after it are the categories.
		assertEquals(c.getString(R.string.view_all), ((String[]) rows.getItem(0))[0]);
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < rows.getCount(); i++)
			out.add(((String[]) rows.getItem(i))[0]);
		return out;
	}
}
