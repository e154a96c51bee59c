/*
 * Tests the grid menu. With menu type 9 stored, MainActivity starts GridMenuActivity, which
 * spreads the sections in order over ViewPager pages of equal size with a page indicator. A tap on
 * a cell starts ModuleLauncher with that section's absolute position. An empty_space cell shows no
 * label and ignores taps. The radio cell plays in the mini player without starting a screen.
 * page() switches the pager and runs the main looper so the page's fragment exists before its grid
 * is read.
 */
package com.rallalia.mobappcreator.GridMenu;

import static com.rallalia.mobappcreator.SectionTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.SectionTestSupport;
import com.ralronia.app_29529_32071.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridMenuActivityTest {

	/** MainActivity with a stored grid config (menu type 9) opens the grid menu. */
	private static GridMenuActivity openGrid() throws Exception {
		// MainActivity reads the stored config and starts the next screen; nextStarted returns
		// that intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = nextStarted(main);
		assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(GridMenuActivity.class, next).setup().get();
	}

	/** The grid of one page, shown as a swipe to it would. */
	private static GridView page(GridMenuActivity grid, int page) {
		ViewPager pager = (ViewPager) grid.findViewById(R.id.pager);
		// Switching without animation, then idling the looper, runs the pager's fragment
		// transactions so the page's fragment is created.
		pager.setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
		// support-v4 wraps a fragment's view in a frame
		return (GridView) ((ViewGroup) grid.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView()).getChildAt(0);
	}

	private static String label(GridView gv, int pos) {
		// A null convertView makes the adapter build a fresh cell for the position.
		return ((TextView) gv.getAdapter().getView(pos, null, gv).findViewById(R.id.icon_text)).getText().toString();
	}

	private static void tap(GridView gv, int pos) {
		// The cell id passed is 0.
		gv.performItemClick(gv.getAdapter().getView(pos, null, gv), pos, 0);
	}

	@Test
	public void gridAppShowsTheSectionsInPagesAndACellOpensItsSection() throws Exception {
		// Stores the sample config with menu type 9 and returns it, so labels can be checked
		// against its sections.
		JsonArray sections = SectionTestSupport.storeWithMenuType("9").getAsJsonArray("sections");
		GridMenuActivity grid = openGrid();
		int perPage = page(grid, 0).getAdapter().getCount();
		int pages = ((ViewPager) grid.findViewById(R.id.pager)).getAdapter().getCount();
		// More sections than one page holds, so the grid has more than one page.
		assertTrue(perPage > 0 && perPage < sections.size());
		// Pages are a ceiling division; for example, 22 sections at 9 a page give (22 + 8) / 9 = 3
		// pages.
		assertEquals((sections.size() + perPage - 1) / perPage, pages);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.indicator).getVisibility());

		for (int p = 0; p < pages; p++) {
			GridView gv = page(grid, p);
			// The last page holds only the sections left over.
			assertEquals(Math.min(perPage, sections.size() - p * perPage), gv.getAdapter().getCount());
			for (int i = 0; i < gv.getAdapter().getCount(); i++)
				assertEquals(sections.get(p * perPage + i).getAsJsonObject().get("name").getAsString(), label(gv, i));
		}

		// Taps the second cell of the last page.
		tap(page(grid, pages - 1), 1);
		Intent launched = nextStarted(grid);
		assertEquals(ModuleLauncher.class.getName(), launched.getComponent().getClassName());
		// section_pos is the absolute section index, not the index within the page.
		assertEquals((pages - 1) * perPage + 1, launched.getIntExtra("section_pos", -1));
	}

	@Test
	public void emptySpaceCellIgnoresTapsAndRadioCellPlaysInTheMiniPlayer() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		ws.getAsJsonObject("config").addProperty("menuType", "9");
		// The first section becomes an empty cell.
		ws.getAsJsonArray("sections").get(0).getAsJsonObject().addProperty("type", "empty_space");
		SectionTestSupport.store(ws);
		GridMenuActivity grid = openGrid();

		GridView first = page(grid, 0);
		assertEquals("", label(first, 0));
		tap(first, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is started from the empty cell.
		assertNull(shadowOf(grid).getNextStartedActivity());

		// Section 9 is the radio section in the sample config.
		int radio = 9;
		int perPage = first.getAdapter().getCount();
		// Page and cell come from the position; for example, with 6 cells a page, section 9 is
		// cell 3 of page 1.
		tap(page(grid, radio / perPage), radio % perPage);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(grid).getNextStartedActivity());
		// The tap made the radio the playing section and showed the bar on the grid itself.
		assertEquals(radio, ((MainConfig) grid.getApplication()).getMpSection());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.fly_player_view).getVisibility());
	}
}
