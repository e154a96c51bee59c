/*
 * Tests the playlist screen against a StubBackend that serves the folder named by the stub.data
 * system property. A list cached under the section's key shows first, and a pull to refresh
 * replaces it with the four feed tracks. Each track row is numbered from 1 and carries its title
 * and the configured background opacity. A tap on a row plays that track's media in the shared
 * player and shows its title in the bar. Screens opened later show the same bar. The player is
 * cleared before and after each test.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.WebViewController;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
	private static final int WELCOME = 6, SONGS = 10;
	/**
	 * One backend serves every test in the class; it starts before the first test and stops after
	 * the last.
	 */
	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// The stub.data system property must name the folder of data the backend serves.
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		freshFlyPlayer();
		store(config());
	}

	/**
	 * Assumes the view under id is a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shared player does not carry over into later tests. */
	@After
	public void stopSharedPlayer() throws Exception {
		freshFlyPlayer();
	}

	@Test
	public void refreshedTracksAreNumberedAndATapPlaysThatTrackInTheMiniPlayerOfTheNextScreens() throws Exception {
		// the list kept from an earlier visit; a pull fetches the feed again
		Message old = new Message();
		old.setTitle("Old song");
		old.setDescription("");
		List<Message> cached = new ArrayList<Message>();
		cached.add(old);
		// The key joins the section number with an empty category id; the screen reads its cached
		// list under this key, which is why one row shows before any refresh.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "cat_section_" + SONGS + "_cat_id_", cached);

		PlaylistActivity a = open(PlaylistActivity.class, sectionIntent(SONGS));
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// The adapter is set only after the cache has been read, so the test polls for it.
		waitFor("the cached list", () -> list.getAdapter() != null);
		// The list carries a header view, so the adapter is unwrapped to count only track rows.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, rows.getCount());
		// Pulling fetches the feed from the backend, and the cached row is replaced by four
		// tracks.
		pull(pull);
		waitFor("the feed", () -> rows.getCount() == 4);
		String[] titles = { "Harbour Blues", "Liner notes", "Sea Breeze", "Lighthouse Waltz" };
		for (int i = 0; i < 4; i++) {
			View row = rows.getView(i, null, list);
			// Rows are numbered from 1, so row i shows i + 1.
			assertEquals(String.valueOf(i + 1), text(row, R.id.nr_label));
			assertEquals(titles[i], text(row, R.id.label));
			// the configured row opacity, 0.9
			assertEquals((int) (0.9f * 255), row.getBackground().getAlpha());
		}

		FlyMediaPlayerView bar = (FlyMediaPlayerView) a.findViewById(R.id.fly_player_view);
		// Nothing plays yet, so the bar on this screen is hidden.
		assertEquals(View.GONE, bar.getVisibility());
		// the list's header is position 0: the track after the item without media, and the first
		int[] taps = { 2, 0 };
		// Indexed like the rows; the empty name stands for the item without media, which is never
		// tapped.
		String[] files = { "song1", "", "song2" };
		for (int i : taps) {
			// Item click positions count the header, so the row index is shifted by the header
			// count.
			int position = i + list.getHeaderViewsCount();
			list.performItemClick(rows.getView(i, null, list), position, list.getAdapter().getItemId(position));
			// The first tap plays Sea Breeze, and the second switches the shared player to Harbour
			// Blues.
			waitFor("the track to play", () -> flyPlayer() != null && flyPlayer().isPlaying());
			assertEquals(DataSource.toDataSource("http://admin.appbuilder.example/media/" + files[i] + ".mp3"),
					shadowOf(flyPlayer()).getDataSource());
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(titles[i], text(bar, R.id.fly_player_title));
		}
		// the next screen shows the playing track in its bar
		View next = open(WebViewController.class, sectionIntent(WELCOME)).findViewById(R.id.fly_player_view);
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(titles[0], text(next, R.id.fly_player_title));
	}
}
