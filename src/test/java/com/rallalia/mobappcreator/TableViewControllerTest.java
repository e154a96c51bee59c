/*
 * Checks the feed list (TableViewController) and the detail and map screens it opens, against the
 * stub backend. Before each test the config is stored and an ImageUrls recorder is started, which
 * lets tests check exact image URLs; it is stopped after each test. Sections are opened by their
 * config index (NEWS, PLACES, VIDEOS), and each test waits until the list has an adapter or the
 * screen has finished. Some tests first write messages into ObjectCache under "section_0_cat_", so
 * the news section shows those messages instead of the served feed. Other tests change one section
 * in the config, store it, and clear MainConfig's held config before opening again.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.google.gson.JsonObject;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class TableViewControllerTest {
	/**
	 * Positions of the news, places and video sections in the stub config. They are used by
	 * sectionIntent and by section(config, i).
	 */
	private static final int NEWS = 0, PLACES = 1, VIDEOS = 2;
	private static StubBackend backend;
	/**
	 * New for each test: started in setUp and stopped in tearDown. The asked checks look up image
	 * URLs by their exact string.
	 */
	private ImageUrls images;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		images = new ImageUrls().start();
		store(config());
	}

	@After
	public void tearDown() throws Exception {
		images.stop();
	}

	private static TableViewController table(Intent intent) throws Exception {
		final TableViewController t = open(TableViewController.class, intent);
		// A screen can finish instead of showing a list, as when a single item opens straight into
		// detail. Waiting for either condition keeps that case from hanging.
		waitFor("the feed", () -> t.isFinishing() || list(t).getAdapter() != null);
		return t;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a message whose description is its title wrapped in <p> and whose guid equals its
	 * title, with the date string given.
	 */
	private static Message message(String title, String date) {
		Message m = new Message();
		m.setTitle(title);
		m.setDescription("<p>" + title + "</p>");
		m.setGuid(title);
		m.setDate(date);
		return m;
	}

	/**
	 * Formats the time millis before now as "yyyy-MM-dd HH:mm:ss" in the default time zone. For
	 * example, ago(5 * 60 * 1000L) gives the time five minutes back, which the list shows as "hace
	 * 5 minutos".
	 */
	private static String ago(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void feedListsFirstPageWithHeaderLinkAndTapOpensDetail() throws Exception {
		TableViewController t = table(sectionIntent(NEWS));
		ListView list = list(t);
		// The first page of the served news feed has 5 rows.
		assertEquals(5, data(list).getCount());
		View first = row(list, 0);
		assertEquals("Harbour festival opens", text(first, R.id.tvc_title));
		assertEquals("The summer festival starts on the quay with music and food stalls.", text(first, R.id.tvc_description));
		// The age is shown in Spanish as "hace N días".
		assertTrue(text(first, R.id.tvc_extra).matches("hace \\d+ días"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvc_thumb).getVisibility());
		assertTrue(images.asked("https://admin.appbuilder.example/render/w120/32071/29529/101/news1.png"));

		t.findViewById(R.id.header_img).performClick();
		Intent video = next(t);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("ytv://Xy7sWav3k0Q", video.getDataString());
		t.findViewById(R.id.footer_img).performClick();
		assertEquals("https://admin.appbuilder.example/pages/about.html", next(t).getStringExtra("html_url"));

		// Tapping row 1 opens the detail with that row's title, msg_pos 1 and the same age text
		// the row shows.
		tapRow(list, 1);
		Intent detail = next(t);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("New ferry timetable", detail.getStringExtra("title"));
		assertEquals(1, detail.getIntExtra("msg_pos", -1));
		assertEquals(text(row(list, 1), R.id.tvc_extra), detail.getStringExtra("extraInfo"));
	}

	@Test
	public void detailShowsItemInStyledBodyAndShares() throws Exception {
		TableViewController t = table(sectionIntent(NEWS));
		tapRow(list(t), 0);
		DetailActivity d = open(DetailActivity.class, next(t));
		assertEquals("Harbour festival opens", ((TextView) d.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.extra_info)).getText().toString().matches("hace \\d+ días"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.picture).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.map_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.play_btn).getVisibility());
		// The detail body is loaded with loadDataWithBaseURL. The page wraps the description in a
		// "content" div and styles it with the font, colour and size checked here.
		String html = shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("font-family: \"Verdana\""));
		assertTrue(html.contains("color: #555555;"));
		assertTrue(html.contains("font-size: 13px;"));
		assertTrue(html.contains("<div id=\"content\"><p>The summer festival starts on the quay"));

		d.findViewById(R.id.share_btn).performClick();
		Intent chooser = next(d);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Harbour festival opens", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("The summer festival starts"));
		// Menu item 0 opens the same share chooser.
		shadowOf(d).clickMenuItem(0);
		assertEquals(Intent.ACTION_CHOOSER, next(d).getAction());
	}

	@Test
	public void placesShowAddressAndDistanceAndOpenTheirMap() throws Exception {
		// the app starts on a device that knows where it is
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.3700);
		here.setLongitude(-8.4040);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Built only so the app picks up the last known location set above. Its own screen is not
		// used.
		Robolectric.buildActivity(MainActivity.class).setup();

		TableViewController t = table(sectionIntent(PLACES));
		ListView list = list(t);
		// distances from there: 0.327 km in metres, 1.331 km truncated to whole km, 0.720 km in metres
		assertEquals("Punta del Faro 1 (327m)", text(row(list, 0), R.id.tvc_extra));
		// Under 1 km the distance is shown in metres. From 1 km on it is shown in whole
		// kilometres, so 1.331 km becomes "1km".
		assertEquals("Muelle de Oza 4 (1km)", text(row(list, 1), R.id.tvc_extra));
		assertEquals("Paseo Marítimo 22 (720m)", text(row(list, 2), R.id.tvc_extra));

		// Menu item 0 opens one map with all three places. List rows are lettered A, B, C in feed
		// order, and the static map URL has one red marker per place with the same letters.
		shadowOf(t).clickMenuItem(0);
		MapViewController all = open(MapViewController.class, next(t));
		ListView places = (ListView) all.findViewById(R.id.map_view_places);
		assertEquals(3, places.getAdapter().getCount());
		View c = places.getAdapter().getView(2, null, places);
		assertEquals("C", text(c, R.id.map_view_row_label));
		assertEquals("Marina Café", text(c, R.id.map_view_row_title));
		assertEquals("Paseo Marítimo 22", text(c, R.id.map_view_row_address));
		assertTrue(images.asked("http://maps.googleapis.com/maps/api/staticmap?size=320x240&maptype=roadmap"
				+ "&markers=color:red%7Clabel:A%7C43.3712,-8.4003&markers=color:red%7Clabel:B%7C43.3669,-8.3881"
				+ "&markers=color:red%7Clabel:C%7C43.3702,-8.3951&sensor=false"));

		// A place's detail repeats the row's age-and-distance text, shows the address and a
		// single-marker map, and its map button opens a map with only that place. Menu item 1 also
		// opens the map.
		tapRow(list, 0);
		DetailActivity d = open(DetailActivity.class, next(t));
		assertEquals("Punta del Faro 1 (327m)", ((TextView) d.findViewById(R.id.extra_info)).getText().toString());
		assertEquals("Punta del Faro 1", ((TextView) d.findViewById(R.id.map_address)).getText().toString());
		assertTrue(images.asked("http://maps.googleapis.com/maps/api/staticmap?zoom=16&size=320x130&maptype=roadmap"
				+ "&markers=color:red%7Clabel:.%7C43.3712,-8.4003&sensor=false"));
		d.findViewById(R.id.map_btn).performClick();
		MapViewController one = open(MapViewController.class, next(d));
		ListView place = (ListView) one.findViewById(R.id.map_view_places);
		assertEquals(1, place.getAdapter().getCount());
		assertEquals("Old Lighthouse", text(place.getAdapter().getView(0, null, place), R.id.map_view_row_title));
		shadowOf(d).clickMenuItem(1);
		assertEquals(MapViewController.class.getName(), next(d).getComponent().getClassName());
	}

	@Test
	public void videoDetailPlaysItsYouTubeVideo() throws Exception {
		TableViewController t = table(sectionIntent(VIDEOS));
		tapRow(list(t), 1);
		DetailActivity d = open(DetailActivity.class, next(t));
		View play = d.findViewById(R.id.play_btn);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Intent video = next(d);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("ytv://Lm4TqP9zR2c", video.getDataString());
	}

	/** The scroll listener's call for the list scrolled to its end (or not). */
	private static void scroll(ListView list, boolean toEnd) throws Exception {
		// Calls the list's scroll listener directly, reading it by reflection, with firstVisible 2
		// and totalItemCount total. Toward the end the visible count is total - 2, so 2 + (total -
		// 2) reaches the last row. Otherwise it is 1, which stays short of the end whenever total
		// is above 3.
		int total = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) field(list, AbsListView.class, "mOnScrollListener")).onScroll(list, 2,
				toEnd ? total - 2 : 1, total);
	}

	/** Scrolls to the end and waits for the next page to come. */
	private static void nextPage(final ListView list, final int rows) throws Exception {
		// A second footer, the loading one, appears while the next page loads. Waiting until only
		// one footer is left, then checking the row count, makes sure the page has arrived.
		scroll(list, true);
		assertEquals("loading footer", 2, list.getFooterViewsCount());
		waitFor(rows + " rows", () -> list.getFooterViewsCount() == 1);
		assertEquals(rows, data(list).getCount());
	}

	@Test
	public void scrollingToTheEndLoadsNextPagesWhileTheLastWasFull() throws Exception {
		// Not at the end: the single footer stays and no page is asked for. Pages then bring the
		// list to 10 rows and then 12.
		ListView list = list(table(sectionIntent(NEWS)));
		scroll(list, false);
		assertEquals(1, list.getFooterViewsCount());
		nextPage(list, 10);
		nextPage(list, 12);
		// Row 10 is the first row of the third page. Its first column is the title.
		assertEquals("Rowing regatta results", ((String[]) data(list).getItem(10))[0]);
		// 12 rows with maxRows 5: the last page was not full, nothing more is asked
		scroll(list, true);
		assertEquals(1, list.getFooterViewsCount());

		// with maxRows 1 every page looks full, until one comes back empty: that ends paging too
		JsonObject config = config();
		// With maxRows "1" every non-empty page counts as full. The third nextPage call gets
		// nothing back and stays at 12 rows, after which scrolling asks for nothing more.
		section(config, NEWS).addProperty("maxRows", "1");
		store(config);
		((MainConfig) RuntimeEnvironment.getApplication()).setWs(null);
		list = list(table(sectionIntent(NEWS)));
		nextPage(list, 10);
		nextPage(list, 12);
		nextPage(list, 12);
		scroll(list, true);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void singleItemOpensStraightIntoDetailUnlessDisabled() throws Exception {
		List<Message> one = new ArrayList<Message>();
		// One cached item from three hours ago makes the screen open its detail at once, with
		// msg_pos 0 and age "hace 3 horas", and finish itself.
		one.add(message("Only story", ago(3 * 3600 * 1000L)));
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_0_cat_", one);
		TableViewController t = table(sectionIntent(NEWS));
		Intent detail = next(t);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Only story", detail.getStringExtra("title"));
		assertEquals(0, detail.getIntExtra("msg_pos", -1));
		assertEquals("hace 3 horas", detail.getStringExtra("extraInfo"));
		assertTrue(t.isFinishing());

		JsonObject config = config();
		// With the flag "1" the same single item stays in the list: no activity starts and the
		// screen stays open.
		section(config, NEWS).addProperty("disableOpenDetailsAutomatically", "1");
		store(config);
		((MainConfig) RuntimeEnvironment.getApplication()).setWs(null);
		t = table(sectionIntent(NEWS));
		assertFalse(t.isFinishing());
		assertNull(next(t));
		assertEquals(1, data(list(t)).getCount());
	}

	@Test
	public void itemWithoutAReadableDateShowsNoAge() throws Exception {
		List<Message> cached = new ArrayList<Message>();
		// An empty date gives an empty age text, but the row still opens its detail. The dated
		// item five minutes back shows "hace 5 minutos".
		cached.add(message("Undated", ""));
		cached.add(message("Dated", ago(5 * 60 * 1000L)));
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_0_cat_", cached);
		TableViewController t = table(sectionIntent(NEWS));
		ListView list = list(t);
		assertEquals("", text(row(list, 0), R.id.tvc_extra));
		assertEquals("hace 5 minutos", text(row(list, 1), R.id.tvc_extra));
		tapRow(list, 0);
		assertEquals("Undated", next(t).getStringExtra("title"));
	}

	@Test
	public void emptyOrFailedFeedSaysSoAndClosesItsDialog() throws Exception {
		// An empty cached list for news, then a video section switched to an external feed URL
		// that the backend does not serve. Both must show the same "nothing found" toast.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_0_cat_", new ArrayList<Message>());
		saysEmptyAndClosesItsDialog(NEWS);
		JsonObject config = config();
		section(config, VIDEOS).addProperty("useURLFeed", "1");
		section(config, VIDEOS).addProperty("urlExternalFeed", "https://feeds.example/api/v3/?m=gone");
		store(config);
		saysEmptyAndClosesItsDialog(VIDEOS);
	}

	private static void saysEmptyAndClosesItsDialog(int section) throws Exception {
		// Clearing the toasts means the latest toast comes from this open. The dialog read right
		// after open is the loading dialog, which must close.
		ShadowToast.reset();
		open(TableViewController.class, sectionIntent(section));
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the feed", () -> !loading.isShowing());
		assertEquals("No se encontraron elementos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondVisitComesFromCacheAndPullToRefreshReloadsAndRecaches() throws Exception {
		List<Message> cached = new ArrayList<Message>();
		// Ninety minutes back is shown as "hace 1 hora", so the hour count is whole hours.
		cached.add(message("Cached one", ago(90 * 60 * 1000L)));
		cached.add(message("Cached two", ago(5 * 60 * 1000L)));
		ObjectCache oc = new ObjectCache();
		oc.writeObject(RuntimeEnvironment.getApplication(), "section_0_cat_", cached);

		final TableViewController t = table(sectionIntent(NEWS));
		final ListView list = list(t);
		assertEquals(2, data(list).getCount());
		assertEquals("Cached one", text(row(list, 0), R.id.tvc_title));
		assertEquals("hace 1 hora", text(row(list, 0), R.id.tvc_extra));
		assertEquals("hace 5 minutos", text(row(list, 1), R.id.tvc_extra));

		final PullToRefreshListView view = (PullToRefreshListView) t.findViewById(R.id.pull_refresh_list);
		// A pull reloads from the backend, replaces the 2 cached rows with the 5 served ones, and
		// writes those 5 back into the cache under the same key.
		pull(view);
		waitFor("the reload", () -> !view.isRefreshing());
		assertEquals(5, data(list).getCount());
		assertEquals("Harbour festival opens", text(row(list, 0), R.id.tvc_title));
		@SuppressWarnings("unchecked")
		List<Message> recached = (List<Message>) oc.readObject(RuntimeEnvironment.getApplication(), "section_0_cat_");
		assertEquals(5, recached.size());
		assertEquals("Harbour festival opens", recached.get(0).getTitle());
	}
}
