/*
 * Exercises the photo grid section, at position 15 of the sample config, against a StubBackend,
 * with an ImageUrls recorder noting each URL the app hands to UrlImageViewHelper. Each test stores
 * the config, opens the screen through ModuleLauncher's intent and waits for the grid adapter;
 * tapping a thumbnail opens SwypePhotoView, whose ViewPager pages are then checked. Other tests
 * seed ObjectCache under the section's key to show an empty or failed first load, and a pull to
 * refresh that then replaces the photos or keeps them. The recorder is installed and removed
 * around each test because the library's downloader list is static.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.makeramen.RoundedImageView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubBackend;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewControllerTest {
	/**
	 * Index of the photo section in the sample config's sections array.
	 */
	private static final int PHOTOS = 15;
	private static StubBackend backend;
	/**
	 * Recorder of requested image URLs, made anew for each test.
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
		// start clears the loads and caches left by earlier tests before it records, so asked()
		// sees only this test's requests.
		images = new ImageUrls().start();
		store(config());
	}

	@After
	public void tearDown() throws Exception {
		images.stop();
	}


	private static GridView grid(PhotoViewController p) {
		// The grid is wrapped in the pull-to-refresh view; getRefreshableView gives the inner
		// GridView.
		return ((PullToRefreshGridView) p.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static PhotoViewController photos() throws Exception {
		Intent intent = sectionIntent(PHOTOS);
		assertEquals(PhotoViewController.class.getName(), intent.getComponent().getClassName());
		final PhotoViewController p = open(PhotoViewController.class, intent);
		// The feed loads off the main thread, and the adapter is set only once it has arrived.
		waitFor("the photos", () -> grid(p).getAdapter() != null);
		return p;
	}

	/** Taps a thumbnail and opens the pager it starts, once its pages are built. */
	private static ViewPager swipeFrom(PhotoViewController p, int pos) throws Exception {
		GridView grid = grid(p);
		// pos is passed as both the position and the row id.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		Intent intent = next(p);
		assertEquals(SwypePhotoView.class.getName(), intent.getComponent().getClassName());
		assertEquals(pos, intent.getIntExtra("photo_pos", -1));
		SwypePhotoView s = open(SwypePhotoView.class, intent);
		// The pager is taken to be the first child of the activity's root layout.
		ViewGroup layout = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		final ViewPager pager = (ViewPager) layout.getChildAt(0);
		// Pages are added asynchronously, so the test waits for at least one.
		waitFor("the photo pages", () -> pager.getChildCount() > 0);
		return pager;
	}

	@Test
	public void gridShowsRoundedThumbnailsAndTapOpensThatPhoto() throws Exception {
		PhotoViewController p = photos();
		GridView grid = grid(p);
		// The sample feed holds four photos, and each thumbnail is a RoundedImageView.
		assertEquals(4, grid.getAdapter().getCount());
		assertTrue(grid.getAdapter().getView(0, null, grid) instanceof RoundedImageView);
		// Thumbnails are requested through the w120 render URL of each photo.
		assertTrue(images.asked("https://admin.appbuilder.example/render/w120/32071/29529/116/photo1.png"));

		ViewPager pager = swipeFrom(p, 2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(pager.getChildAt(0) instanceof PhotoView);
		MainConfig app = (MainConfig) RuntimeEnvironment.getApplication();
		// The tapped photo's full picture is fetched through the getFile call, carrying the app's
		// user UUID and hash.
		assertTrue(images.asked("https://api.sample-builder.example/api/v3/?m=getFile&user="
				+ app.getUserUuid() + "&hash=" + app.getHash() + "&image=photo3.png"));
		// Opening a photo reports an item event; the trailing space stops a longer id with the
		// same prefix from matching.
		waitFor("the photo's item event", () -> backend.events().toString().contains("itemID 11603 "));
	}

	@Test
	public void externalFeedPagesUseTheFeedsOwnPictureUrls() throws Exception {
		JsonObject config = config();
		// With useURLFeed set, the photos come from urlExternalFeed, and the pager loads that
		// feed's own w640 picture URL.
		section(config, PHOTOS).addProperty("useURLFeed", "1");
		section(config, PHOTOS).addProperty("urlExternalFeed", "https://feeds.example/api/v3/?m=getFeed&secID=101");
		store(config);
		ViewPager pager = swipeFrom(photos(), 3);
		assertEquals(3, pager.getCurrentItem());
		assertTrue(images.asked("https://admin.appbuilder.example/render/w640/32071/29529/101/news4.png"));
	}

	@Test
	public void emptyFeedSaysSoAndPullToRefreshReloadsIt() throws Exception {
		// An empty list cached under the section's key makes the screen first show no photos.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_15_cat_", new ArrayList<Message>());
		PhotoViewController p = photos();
		final GridView grid = grid(p);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("No se encontraron elementos", ShadowToast.getTextOfLatestToast());

		final PullToRefreshGridView view = (PullToRefreshGridView) p.findViewById(R.id.pull_refresh_grid);
		// pull calls the app's refresh listener; the reload fills the grid with four photos, and
		// the same four are written back to the cache.
		pull(view);
		waitFor("the reload", () -> !view.isRefreshing());
		assertEquals(4, grid.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		List<Message> cached = (List<Message>) new ObjectCache().readObject(RuntimeEnvironment.getApplication(), "section_15_cat_");
		assertEquals(4, cached.size());
	}

	@Test
	public void failedLoadSaysNothingWasFoundAndAFailedPullKeepsThePhotos() throws Exception {
		JsonObject config = config();
		section(config, PHOTOS).addProperty("useURLFeed", "1");
		// This feed URL makes the load fail: the grid stays empty, the no-items toast shows, and
		// no dialog is left open.
		section(config, PHOTOS).addProperty("urlExternalFeed", "https://feeds.example/api/v3/?m=gone");
		store(config);
		PhotoViewController p = photos();
		assertEquals(0, grid(p).getAdapter().getCount());
		assertEquals("No se encontraron elementos", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		List<Message> cached = new ArrayList<Message>();
		cached.add(new Message());
		cached.get(0).setMediaThumb("https://admin.appbuilder.example/render/w120/32071/29529/116/photo1.png");
		// One cached photo makes the next open of the screen show one item.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_15_cat_", cached);
		p = photos();
		final PullToRefreshGridView view = (PullToRefreshGridView) p.findViewById(R.id.pull_refresh_grid);
		// The pull hits the same failing feed, and the grid keeps the one cached photo.
		pull(view);
		waitFor("the reload", () -> !view.isRefreshing());
		assertEquals(1, grid(p).getAdapter().getCount());
	}
}
