/*
 * Drives ModuleLauncher on its own. Each test stores the sample config, starts the launcher with a
 * section_pos and optional category extras, and inspects the one intent it starts before
 * finishing. The first test walks every section of the sample config and checks the target screen
 * class and the extras that screen type reads. The second covers how cat_id, has_more_cats and
 * cat_level choose a deeper screen, and the third checks that an empty_space section starts
 * nothing.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.Coverflow.CoverflowActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.GraphCalendar.GraphCalendarView;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;
import com.rallalia.mobappcreator.VideoPlayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleLauncherTest {

	/** Starts ModuleLauncher with these extras; returns what it started (null for nothing). */
	private static Intent launch(Bundle extras) {
		// The extras are put on an explicit intent to ModuleLauncher, as a menu tap would send
		// them.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtras(extras);
		// Only create() runs, so the launcher must make its choice and finish within onCreate.
		ModuleLauncher launcher = Robolectric.buildActivity(ModuleLauncher.class, i).create().get();
		// Every launch must finish the launcher, even one that starts nothing.
		assertTrue(launcher.isFinishing());
		// Null when the launcher started no activity.
		return shadowOf(launcher).getNextStartedActivity();
	}

	private static Bundle section(int pos) {
		Bundle b = new Bundle();
		b.putInt("section_pos", pos);
		return b;
	}

	@Test
	public void eachSectionOpensTheScreenOfItsTypeWithTheExtrasItReads() throws Exception {
		JsonArray sections = SectionTestSupport.store(SectionTestSupport.config()).getAsJsonArray("sections");
		// One expected screen class per section, in config order, so the array index equals
		// section_pos.
		Class<?>[] expected = { TableViewController.class, TableViewController.class, TableViewController.class,
				CategoryViewController.class, CoverflowActivity.class, WebViewController.class,
				WebViewController.class, WebViewController.class, VideoPlayerActivity.class,
				TabRadioPlayerActivity.class, PlaylistActivity.class, LinksModule.class, ClickToController.class,
				ClickToController.class, ClickToController.class, PhotoViewController.class,
				EventViewController.class, TwitterVC.class, TwitterVC.class, ShareViewController.class,
				CatsViewController.class, GraphCalendarView.class };
		// Fails first if the sample config gains or loses sections, before the table is misread.
		assertEquals(expected.length, sections.size());
		for (int pos = 0; pos < sections.size(); pos++) {
			JsonObject s = sections.get(pos).getAsJsonObject();
			Intent next = launch(section(pos));
			String what = s.get("name").getAsString();
			assertEquals(what, expected[pos].getName(), next.getComponent().getClassName());
			assertEquals(what, pos, next.getIntExtra("section_pos", -1));
			assertEquals(what, s.get("sectionID").getAsString(), next.getStringExtra("section_id"));
			// With no cat_id passed in, the launcher must forward an empty string, not leave the
			// extra out.
			assertEquals(what, "", next.getStringExtra("cat_id"));
			String type = s.get("type").getAsString();
			// A WebVC section with a non-empty url gets html_url; without one, its htmlData is
			// passed as html_data.
			if (type.equals("WebVC") && s.has("url") && !s.get("url").getAsString().isEmpty())
				assertEquals(s.get("url").getAsString(), next.getStringExtra("html_url"));
			else if (type.equals("WebVC"))
				assertEquals(s.get("htmlData").getAsString(), next.getStringExtra("html_data"));
			else if (type.equals("PluginVC"))
				assertTrue(next.getStringExtra("html_url"), next.getStringExtra("html_url").startsWith("file://")
						&& next.getStringExtra("html_url").endsWith("/108_pluginvc/index.html"));
			else if (type.equals("VideoVC"))
				assertEquals(s.get("url").getAsString(), next.getData().toString());
			else if (type.equals("ClickToVC"))
				assertEquals(s.get("subtype").getAsString(), next.getStringExtra("subtype"));
			else if (type.equals("TwitterVC"))
				assertEquals(s.get("twitter_search").getAsString(), next.getStringExtra("twitter_query"));
		}
	}

	@Test
	public void categoriesGoToSubcategoriesOrTheItemsAndShopLevelsGoOneDeeper() throws Exception {
		SectionTestSupport.store(SectionTestSupport.config());
		// Dishes (CategoryVC): "Mains" has subcategories, "Starters" and "View all" list items
		Bundle mains = section(3);
		mains.putString("cat_id", "12");
		mains.putString("has_more_cats", "1");
		mains.putString("title", "Mains");
		Intent next = launch(mains);
		assertEquals(CategoryViewController.class.getName(), next.getComponent().getClassName());
		assertEquals("12", next.getStringExtra("cat_id"));
		assertEquals("Mains", next.getStringExtra("title"));

		// The same section with an empty has_more_cats goes to the item table instead.
		Bundle starters = section(3);
		starters.putString("cat_id", "11");
		starters.putString("has_more_cats", "");
		next = launch(starters);
		assertEquals(TableViewController.class.getName(), next.getComponent().getClassName());
		assertEquals("11", next.getStringExtra("cat_id"));

		// Brands (cover flow style) into a category with subcategories stays a cover flow
		Bundle brand = section(4);
		// Section 4 is a cover flow section; a category with subcategories stays on the cover flow
		// screen.
		brand.putString("cat_id", "21");
		brand.putString("has_more_cats", "1");
		assertEquals(CoverflowActivity.class.getName(), launch(brand).getComponent().getClassName());

		// Shop (MLVC): a category chosen at level 1 opens level 2
		Bundle shop = section(20);
		// Section 20 is the shop: cat_level 1 comes out as 2, one level deeper, together with the
		// chosen cat_id.
		shop.putString("cat_id", "MLA1051");
		shop.putInt("cat_level", 1);
		next = launch(shop);
		assertEquals(CatsViewController.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("cat_level", -1));
		assertEquals("MLA1051", next.getStringExtra("cat_id"));
		// A plain tap on the shop, with no cat_level given, must not add one.
		assertFalse(launch(section(20)).hasExtra("cat_level"));
	}

	@Test
	public void emptySpaceSectionOpensNothing() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		// Only section 0's type changes, and the config is stored before launching so the launcher
		// reads the changed type.
		ws.getAsJsonArray("sections").get(0).getAsJsonObject().addProperty("type", "empty_space");
		SectionTestSupport.store(ws);
		assertNull(launch(section(0)));
	}
}
