/*
 * Tests the list menu by opening it the way a first launch does. A config is stored, MainActivity
 * is built and must start ListMenu, and the intent it started is then used to build ListMenu
 * itself. Each test then clicks rows or the header image, or reads the gallery widgets. It checks
 * the next activity Robolectric recorded, or the visibility and children of views. Tests that open
 * the menu twice clear the ws held by the application between the two opens, so the second menu is
 * built from the edited config.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.ralronia.app_29529_32071.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {

	@Test
	public void storedConfigOpensListMenuAndARowOpensItsSection() throws Exception {
		ListMenu menu = openListMenu(SectionTestSupport.config());
		ListView list = menu.getListView();
		ListAdapter adapter = list.getAdapter();
		int pos = 2;
		// performItemClick needs a row view, a position and an id, so the adapter builds a fresh
		// row view for position 2. The click then reaches the same item listener a user tap would.
		list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
		Intent launched = shadowOf(menu).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), launched.getComponent().getClassName());
		// The menu hands sections on by list position, so section_pos must equal the clicked
		// position. The default of -1 makes a missing extra fail instead of passing by chance.
		assertEquals(pos, launched.getIntExtra("section_pos", -1));
	}

	/** MainActivity with this config stored opens the list menu; returns it. */
	private static ListMenu openListMenu(JsonObject ws) throws Exception {
		SectionTestSupport.store(ws);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity chooses the next screen from the stored config, and this assertion pins
		// that it chose ListMenu. ListMenu is then built from that very intent, so it gets any
		// extras MainActivity put on it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ListMenu.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ListMenu.class, next).setup().get();
	}

	private static int rowColor(ListMenu menu, int pos) {
		ListView list = menu.getListView();
		// The row background must be a ColorDrawable or the cast fails. The colour returned
		// includes alpha, which is what the opacity test compares.
		return ((ColorDrawable) list.getAdapter().getView(pos, null, list).getBackground()).getColor();
	}

	@Test
	public void rowsTakeTheirColoursWithTheConfiguredOpacity() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		// 0.05 gives alpha 12, a single hex digit that must come out as "0c"
		ws.getAsJsonObject("config").addProperty("menuRowOpacity", "0.05");
		ListMenu menu = openListMenu(ws);
		// The configured colours carry no alpha. Each must be six hex digits so that "#0c" plus
		// the colour is an #AARRGGBB string that Color.parseColor accepts.
		String odd = ws.getAsJsonObject("config").get("menuRowOddColor").getAsString();
		String even = ws.getAsJsonObject("config").get("menuRowEvenColor").getAsString();
		// Rows alternate starting with the odd colour at position 0, so positions 0 and 2 share it
		// and position 1 takes the even one.
		assertEquals(Color.parseColor("#0c" + odd), rowColor(menu, 0));
		assertEquals(Color.parseColor("#0c" + even), rowColor(menu, 1));
		assertEquals(Color.parseColor("#0c" + odd), rowColor(menu, 2));
	}

	@Test
	public void headerLinkOpensTheWebPageOrTheYouTubeVideo() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		String page = ws.getAsJsonObject("config").get("menuHeaderLink").getAsString();
		ListMenu menu = openListMenu(ws);
		// A plain link in menuHeaderLink opens WebBrowserView with the link unchanged in html_url.
		menu.headerImage.performClick();
		Intent web = shadowOf(menu).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), web.getComponent().getClassName());
		assertEquals(page, web.getStringExtra("html_url"));

		((MainConfig) menu.getApplication()).setWs(null);
		ws.getAsJsonObject("config").addProperty("menuHeaderLink", "youtube:Xy7sWav3k0Q");
		menu = openListMenu(ws);
		menu.headerImage.performClick();
		Intent video = shadowOf(menu).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("ytv://Xy7sWav3k0Q", video.getDataString());
	}

	@Test
	public void galleryShowsTheSlideshowOrThePagerAsStyled() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		int images = ws.getAsJsonObject("config").getAsJsonObject("homeGallery").getAsJsonArray("images").size();
		// The style value chooses the gallery widget: slideshow shows the ViewFlipper and hides
		// the infinite pager.
		ws.getAsJsonObject("config").getAsJsonObject("homeGallery").addProperty("style", "slideshow");
		ListMenu menu = openListMenu(ws);
		ViewFlipper slide = (ViewFlipper) menu.findViewById(R.id.slide);
		assertEquals(View.VISIBLE, slide.getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.infinite_viewpager).getVisibility());
		// The flipper gets one child per configured image and is already flipping after setup,
		// with no call from the test.
		assertEquals(images, slide.getChildCount());
		assertTrue(slide.isFlipping());

		((MainConfig) menu.getApplication()).setWs(null);
		ws.getAsJsonObject("config").getAsJsonObject("homeGallery").addProperty("style", "pager");
		menu = openListMenu(ws);
		// With style pager the two visibilities swap, and the flipper is gone.
		assertEquals(View.GONE, menu.findViewById(R.id.slide).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.infinite_viewpager).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void bigScreenGalleryShowsTheBigScreenImages() throws Exception {
		JsonObject ws = SectionTestSupport.config();
		JsonArray big = new JsonArray();
		for (String name : new String[] { "big1.png", "big2.png", "big3.png" })
			big.add(name);
		ws.getAsJsonObject("config").getAsJsonObject("homeGallery").add("imagesiPhone5", big);
		ws.getAsJsonObject("config").getAsJsonObject("homeGallery").addProperty("style", "slideshow");
		ListMenu menu = openListMenu(ws);
		assertTrue(((MainConfig) menu.getApplication()).getIsBigScreen());
		assertEquals(big.size(), ((ViewFlipper) menu.findViewById(R.id.slide)).getChildCount());
	}

	@Test
	public void radioRowPlaysInTheMiniPlayerInsteadOfOpeningAScreen() throws Exception {
		ListMenu menu = openListMenu(SectionTestSupport.config());
		ListView list = menu.getListView();
		int radio = 9;
		// Position 9 of the sample config must be a RadioVC section. This assertion guards that
		// assumption before the click relies on it.
		assertEquals("RadioVC", ((MainConfig) menu.getApplication()).getWs().getSections().get(radio).getType());
		list.performItemClick(list.getAdapter().getView(radio, null, list), radio, list.getAdapter().getItemId(radio));
		// A radio row starts no activity. Instead it records its position as the application's
		// mpSection and shows the fly_player_view mini player.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(radio, ((MainConfig) menu.getApplication()).getMpSection());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.fly_player_view).getVisibility());
	}
}
