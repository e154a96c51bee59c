/*
 * Checks the Twitter sections against the stub backend, with the config stored before each test.
 * section picks the first "TwitterVC" section whose query is or is not a user ("@name").
 * servedTweets reads the stub's tweets.json and keeps, in file order, the matching tweets up to
 * the section's tweets_count, which gives the expected rows. open launches the section through
 * ModuleLauncher and waits for its list, and assertRows compares each row's name, "@" screen name
 * and text with the expected tweets.
 */
package com.rallalia.mobappcreator.Twitter;

import static com.rallalia.mobappcreator.SectionTestSupport.config;
import static com.rallalia.mobappcreator.SectionTestSupport.list;
import static com.rallalia.mobappcreator.SectionTestSupport.store;
import static com.rallalia.mobappcreator.SectionTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.WebBrowserView;
import com.ralronia.app_29529_32071.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class TwitterVCTest {
	/**
	 * Root of the stub data, from the "stub.data" system property. It is used both to start the
	 * backend and to read the tweets it serves.
	 */
	private static final Path DATA = Paths.get(System.getProperty("stub.data"));
	/**
	 * Started before the class. The token-failure test stops it and restarts it, so it is not
	 * final.
	 */
	private static StubBackend backend;
	/**
	 * The stored config. section returns objects from inside it, so changing one of them and
	 * storing config again saves that change.
	 */
	private JsonObject config;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(DATA.toFile());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void storeConfig() throws Exception {
		config = store(config());
	}

	@Test
	public void userSectionListsTheTimelineAndATapShowsTheTweetWithItsLink() throws Exception {
		JsonObject section = section("TwitterVC", true);
		// The query without its leading "@": for "@name" this is "name", compared with screen
		// names ignoring case.
		String user = section.get("twitter_search").getAsString().substring(1);
		List<JsonObject> expected = servedTweets(t -> screenName(t).equalsIgnoreCase(user),
				section.get("tweets_count").getAsInt());
		TwitterVC vc = open(section);
		assertEquals(expected.size(), tweets(vc).getCount());
		assertRows(vc, expected);

		ListView list = list(vc);
		// Position 1 is the first tweet: the list holds the pull-to-refresh header at position 0,
		// so the detail shown must be expected.get(0).
		list.performItemClick(null, 1, 1);
		Intent tap = shadowOf(vc).getNextStartedActivity();
		assertEquals(TweetVC.class.getName(), tap.getComponent().getClassName());
		TweetVC tweet = Robolectric.buildActivity(TweetVC.class, tap).setup().get();
		JsonObject first = expected.get(0);
		assertEquals(first.getAsJsonObject("user").get("name").getAsString(), text(tweet.findViewById(R.id.title)));
		assertEquals("@" + screenName(first), text(tweet.findViewById(R.id.sublabel)));
		assertEquals(first.get("text").getAsString(), text(tweet.findViewById(R.id.description)));

		// Tapping the tweet text opens its first expanded URL in WebBrowserView, passed as
		// "html_url".
		tweet.findViewById(R.id.description).performClick();
		Intent link = shadowOf(tweet).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), link.getComponent().getClassName());
		assertEquals(first.getAsJsonObject("entities").getAsJsonArray("urls").get(0).getAsJsonObject()
				.get("expanded_url").getAsString(), link.getStringExtra("html_url"));
	}

	@Test
	public void wordSectionListsTheSearchResultsOfAllUsers() throws Exception {
		JsonObject section = section("TwitterVC", false);
		String word = section.get("twitter_search").getAsString().toLowerCase(Locale.ROOT);
		List<JsonObject> expected = servedTweets(t -> t.get("text").getAsString().toLowerCase(Locale.ROOT).contains(word),
				section.get("tweets_count").getAsInt());
		// The matching tweets must come from more than one user, otherwise this test would not
		// tell a word search from a user timeline.
		assertTrue(expected.stream().map(TwitterVCTest::screenName).distinct().count() > 1);
		TwitterVC vc = open(section);
		assertEquals(expected.size(), tweets(vc).getCount());
		assertRows(vc, expected);

		// a query of two words finds the tweets with both
		section.addProperty("twitter_search", "festival fireworks");
		// The section object sits inside config, so storing config saves the new query.
		store(config);
		vc = open(section);
		assertEquals(1, tweets(vc).getCount());
		assertEquals("Best festival fireworks ever, thanks @harbourcity", text(tweets(vc).getView(0, null, list(vc)).findViewById(R.id.description)));
	}

	@Test
	public void failedTokenGivesAnEmptyListThatAPullReplacesWithTheTweets() throws Exception {
		JsonObject section = section("TwitterVC", true);
		String user = section.get("twitter_search").getAsString().substring(1);
		List<JsonObject> expected = servedTweets(t -> screenName(t).equalsIgnoreCase(user),
				section.get("tweets_count").getAsInt());
		TwitterVC vc;
		// With the backend down, opening gets neither a token nor tweets. The finally block
		// restarts the backend even if open throws, so later tests still have it.
		backend.stop(); // neither a token nor tweets come back
		try {
			vc = open(section);
		} finally {
			backend = StubBackend.start(DATA.toFile());
		}
		assertEquals(0, tweets(vc).getCount());

		PullToRefreshListView pull = (PullToRefreshListView) vc.findViewById(R.id.pull_refresh_list);
		// Reads the pull-to-refresh listener by reflection and calls it, as a real pull would.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		PullToRefreshBase.OnRefreshListener<ListView> listener = (PullToRefreshBase.OnRefreshListener<ListView>) f.get(pull);
		listener.onRefresh(pull);
		waitFor("the tweets", () -> tweets(vc).getCount() > 0);
		assertRows(vc, expected);

		// the tap reads the same refreshed tweets the rows show
		list(vc).performItemClick(null, expected.size(), expected.size());
		Intent tap = shadowOf(vc).getNextStartedActivity();
		assertEquals(expected.get(expected.size() - 1).get("text").getAsString(), tap.getStringExtra("message"));
	}

	// --- helpers ---

	/** The first Twitter section whose query is a user ("@name") or not. */
	private JsonObject section(String type, boolean user) {
		for (JsonElement e : config.getAsJsonArray("sections")) {
			JsonObject s = e.getAsJsonObject();
			// The user flag must match whether the query starts with "@". The first section in
			// config order that matches is returned.
			if (s.get("type").getAsString().equals(type) && s.get("twitter_search").getAsString().startsWith("@") == user)
				return s;
		}
		throw new AssertionError("no such section");
	}

	/** Opens the section as a menu tap does (through ModuleLauncher) and waits for its rows. */
	private TwitterVC open(JsonObject section) throws Exception {
		JsonArray sections = config.getAsJsonArray("sections");
		int pos = 0;
		// Finds the section's position by JsonElement equality. A section missing from the array
		// makes get run past the end.
		while (!sections.get(pos).equals(section))
			pos++;
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", pos);
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TwitterVC.class.getName(), next.getComponent().getClassName());
		TwitterVC vc = Robolectric.buildActivity(TwitterVC.class, next).setup().get();
		// The list has no adapter until the timeline has been handled. That includes the failed
		// case, where it ends up with zero tweets.
		waitFor("the timeline", () -> list(vc).getAdapter() != null);
		return vc;
	}

	private static List<JsonObject> servedTweets(java.util.function.Predicate<JsonObject> match, int count) throws Exception {
		List<JsonObject> out = new ArrayList<JsonObject>();
		// Goes through the whole file but stops adding once out holds count tweets, so the result
		// is the first count matches in file order.
		for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve("twitter/tweets.json")),
				StandardCharsets.UTF_8)).getAsJsonArray())
			if (out.size() < count && match.test(e.getAsJsonObject()))
				out.add(e.getAsJsonObject());
		return out;
	}

	private static String screenName(JsonObject tweet) {
		return tweet.getAsJsonObject("user").get("screen_name").getAsString();
	}

	private static void assertRows(TwitterVC vc, List<JsonObject> expected) {
		ListAdapter rows = tweets(vc);
		for (int i = 0; i < expected.size(); i++) {
			View row = rows.getView(i, null, list(vc));
			assertEquals(expected.get(i).getAsJsonObject("user").get("name").getAsString(), text(row.findViewById(R.id.label)));
			assertEquals("@" + screenName(expected.get(i)), text(row.findViewById(R.id.sublabel)));
			assertEquals(expected.get(i).get("text").getAsString(), text(row.findViewById(R.id.description)));
		}
	}

	/** The tweet rows, without the pull-to-refresh header and footer. */
	private static ListAdapter tweets(TwitterVC vc) {
		// The list's adapter is expected to be a HeaderViewListAdapter. Unwrapping it leaves out
		// the header and footer, so row i here is tweet i.
		return ((HeaderViewListAdapter) list(vc).getAdapter()).getWrappedAdapter();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
