/*
 * Checks the side-navigation menu (menu type "4") against the stub backend. Each test stores a
 * config with that menu type first, then firstSection follows the launch path MainActivity,
 * ModuleLauncher for section 0, TableViewController, whose screen carries the menu. One test
 * checks the rows, the home-button toggle, the back button and opening another section. The other
 * checks that the radio row starts the mini player without leaving the screen.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.sidenavigation.SideNavigationView;
import com.google.gson.JsonArray;
import com.ralronia.app_29529_32071.R;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/**
	 * Started once before the class and stopped after it; both tests share it.
	 */
	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** A side-menu app (menu type "4") opens its first section, which carries the menu. */
	private Activity firstSection() throws Exception {
		// MainActivity starts ModuleLauncher for section position 0. The launcher is only created,
		// which is enough for it to start the section's screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent launch = nextStarted(main);
		assertEquals(ModuleLauncher.class.getName(), launch.getComponent().getClassName());
		assertEquals(0, launch.getIntExtra("section_pos", -1));
		Intent first = nextStarted(Robolectric.buildActivity(ModuleLauncher.class, launch).create().get());
		assertEquals(TableViewController.class.getName(), first.getComponent().getClassName());
		return Robolectric.buildActivity(TableViewController.class, first).setup().get();
	}

	@Test
	public void sideMenuListsTheSectionsTogglesWithHomeHidesOnBackAndOpensARow() throws Exception {
		// The config has to be stored before firstSection runs, because MainActivity reads the
		// menu type when it starts.
		JsonArray sections = SectionTestSupport.storeWithMenuType("4").getAsJsonArray("sections");
		Activity screen = firstSection();
		SideNavigationView menu = (SideNavigationView) screen.findViewById(R.id.side_navigation_view);
		ListView rows = (ListView) menu.findViewById(com.devspark.sidenavigation.R.id.side_navigation_listview);
		// One row per section, titled with that section's name, in config order.
		assertEquals(sections.size(), rows.getAdapter().getCount());
		for (int i = 0; i < sections.size(); i++) {
			TextView title = (TextView) rows.getAdapter().getView(i, null, rows)
					.findViewById(com.devspark.sidenavigation.R.id.side_navigation_item_text);
			assertEquals(sections.get(i).getAsJsonObject().get("name").getAsString(), title.getText().toString());
		}

		assertFalse(menu.isShown());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(menu.isShown());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertFalse(menu.isShown());
		// Opened once more so the back press has a menu to close: back hides it, and the activity
		// does not finish.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		screen.onBackPressed();
		assertFalse(menu.isShown());
		assertFalse(screen.isFinishing());

		// Tapping the row at position 5 relaunches ModuleLauncher with section_pos 5 and finishes
		// the current screen.
		rows.performItemClick(null, 5, 5);
		Intent next = nextStarted(screen);
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("section_pos", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void radioRowPlaysInTheMiniPlayerAndStaysOnTheScreen() throws Exception {
		SectionTestSupport.storeWithMenuType("4");
		Activity screen = firstSection();
		ListView rows = (ListView) screen.findViewById(com.devspark.sidenavigation.R.id.side_navigation_listview);
		// Index of the radio section. The next assertion checks that section 9 in the loaded
		// sections really is "RadioVC", so a changed config fails here rather than further down.
		int radio = 9;
		assertEquals("RadioVC", ((MainConfig) screen.getApplication()).getWs().getSections().get(radio).getType());

		// The radio row sets MainConfig's mini-player section to 9 and shows fly_player_view. It
		// starts no activity and leaves the screen open.
		rows.performItemClick(null, radio, radio);
		assertEquals(radio, ((MainConfig) screen.getApplication()).getMpSection());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fly_player_view).getVisibility());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
