/*
 * Follows an MLVC section from its categories to the item list, a product and its billing page,
 * then tests searching, caching and behaviour with the backend stopped. Each activity is built
 * from the intent the previous screen recorded as started, so section_pos, cat_id, search_str and
 * msg_pos travel as the app passes them. Expected rows come from the section's items file,
 * filtered by category ancestry or title text, and are compared in order with the list's wrapped
 * adapter. The StubBackend is shared by the class, and tests that stop it restart it in finally.
 */
package com.rallalia.mobappcreator.ML;

import static com.rallalia.mobappcreator.SectionTestSupport.config;
import static com.rallalia.mobappcreator.SectionTestSupport.list;
import static com.rallalia.mobappcreator.SectionTestSupport.pull;
import static com.rallalia.mobappcreator.SectionTestSupport.store;
import static com.rallalia.mobappcreator.SectionTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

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

/** The shop's item list, the product and its buy page, reached as a user does from the categories. */
@RunWith(RobolectricTestRunner.class)
public class ItemsViewControllerTest {
	private static final Path DATA = Paths.get(System.getProperty("stub.data"));
	private static StubBackend backend;
	/**
	 * The stored config, kept whole because the thumbnail checks need its imageRender and icon
	 * values.
	 */
	private JsonObject config;
	/**
	 * The MLVC section's own object, whose billingURL template the purchase test fills in.
	 */
	private JsonObject section;
	private int sectionPos;
	private JsonArray cats;
	private JsonArray items;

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
		config = store(config());
		JsonArray sections = config.getAsJsonArray("sections");
		// Scans for the first MLVC section. Each test gets a new instance, so the scan starts at 0
		// every time.
		while (!sections.get(sectionPos).getAsJsonObject().get("type").getAsString().equals("MLVC"))
			sectionPos++;
		section = sections.get(sectionPos).getAsJsonObject();
		String secID = section.get("sectionID").getAsString();
		cats = read("ml/" + secID + "_cats.json");
		// The items file sits next to the categories file and is read in the same served order the
		// list is expected to keep.
		items = read("ml/" + secID + "_items.json");
	}

	@Test
	public void categoryListsItsItemsAndTheProductBuysOnTheBillingPage() throws Exception {
		// the first top category's first subcategory (the sample's depth is 1)
		CatsViewController top = shop();
		// Position 2 is the first category on each level. With a depth of 1, the tap on the
		// subcategory level already opens the item list.
		CatsViewController sub = cats(tap(top, 2));
		Intent open = tap(sub, 2);
		String category = open.getStringExtra("cat_id");
		// Expected items are those whose category is cat_id itself or any descendant of it, in
		// served order.
		List<JsonObject> expected = served(i -> within(i.get("category").getAsString(), category));
		ItemsViewController list = items(open);
		assertTitles(expected, list);
		// In a row array the price is at index 1, after the title.
		assertEquals(expected.get(0).get("price").getAsString(), row(list, 0)[1]);

		ProductViewer product = product(list, 0);
		JsonObject item = expected.get(0);
		assertEquals(item.get("title").getAsString(), text(product, R.id.title));
		assertEquals(item.get("price").getAsString(), text(product, R.id.price));
		// The installments text is shown in the cuotas view and the quantity in the stock view.
		assertEquals(item.get("installments").getAsString(), text(product, R.id.cuotas));
		assertEquals(item.get("quantity").getAsString(), text(product, R.id.stock));

		product.findViewById(R.id.buy_button).performClick();
		Intent buy = shadowOf(product).getNextStartedActivity();
		assertEquals(BuyWebView.class.getName(), buy.getComponent().getClassName());
		// The item's MLID replaces the %%%item_id%%% marker in billingURL. Both the intent and the
		// WebView's last load must carry that exact URL.
		String billing = section.get("billingURL").getAsString().replace("%%%item_id%%%", item.get("MLID").getAsString());
		assertEquals(billing, buy.getStringExtra("html_url"));
		BuyWebView page = Robolectric.buildActivity(BuyWebView.class, buy).setup().get();
		// Taken right after setup, the latest dialog is the one the page shows while loading. It
		// must stay showing until the client reports the page finished.
		Dialog waiting = ShadowDialog.getLatestDialog();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(billing, shadowOf(web).getLastLoadedUrl());
		assertTrue(waiting.isShowing());
		// Nothing loads in the test, so onPageFinished is called directly on the page's client,
		// and that call must dismiss the dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, billing);
		assertFalse(waiting.isShowing());
	}

	@Test
	public void viewAllShowsTheAppIconForAnItemWithoutThumbnailAndTheConditionAsText() throws Exception {
		// View all lists every served item, with no category filter.
		ItemsViewController list = items(tap(shop(), 1));
		List<JsonObject> all = served(i -> true);
		assertTitles(all, list);
		for (int i = 0; i < all.size(); i++) {
			String thumb = row(list, i)[2];
			if (all.get(i).has("thumbnail")) {
				assertEquals(all.get(i).get("thumbnail").getAsString(), thumb);
			} else {
				// An item without a thumbnail gets the app icon, a URL that starts with
				// imageRender and ends with a slash and the config's icon name.
				assertTrue(thumb, thumb.startsWith(config.getAsJsonObject("config").get("imageRender").getAsString()));
				assertTrue(thumb, thumb.endsWith("/" + config.getAsJsonObject("config").get("icon").getAsString()));
			}
		}
		Set<String> conditions = new HashSet<String>();
		for (int i = 0; i < all.size(); i++) {
			String condition = all.get(i).get("item_condition").getAsString();
			// Opens one product per distinct item_condition. "new" must show new_product and any
			// other value in the sample must show used_product. The sample has to contain exactly
			// two values.
			if (conditions.add(condition)) {
				int res = condition.equals("new") ? R.string.new_product : R.string.used_product;
				assertEquals(list.getString(res), text(product(list, i), R.id.condition));
			}
		}
		assertEquals(2, conditions.size());

		// a condition the app has no text for
		JsonObject item = all.get(0).deepCopy();
		item.addProperty("item_condition", "refurbished");
		// ProductViewer reads its item from this cache key. The key is id_, the md5 of the search
		// string ("" here), the section position and the category. With no category, string
		// concatenation writes null as "null".
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "id_" + Utils.md5("") + "_section_" + sectionPos + "_cat_null",
				new ItemO[] { new Gson().fromJson(item, ItemO.class) });
		// The extras match the key: search_str "" and section_pos pick the cache entry, and
		// msg_pos 0 picks the one item in it.
		ProductViewer product = Robolectric.buildActivity(ProductViewer.class, new Intent(RuntimeEnvironment.getApplication(),
				ProductViewer.class).putExtra("section_pos", sectionPos).putExtra("msg_pos", 0).putExtra("search_str", "")).setup().get();
		assertEquals(list.getString(R.string.not_specified_product), text(product, R.id.condition));
	}

	@Test
	public void searchesAreCachedUnderTheSearchAndTheProductReadsThem() throws Exception {
		CatsViewController top = shop();
		// Expected matches are titles that contain the query once lower-cased with Locale.ROOT.
		String query = "case";
		top.onQueryTextSubmit(query);
		// Submitting on the categories screen starts the item list, carrying the query as
		// search_str.
		Intent search = shadowOf(top).getNextStartedActivity();
		assertEquals(query, search.getStringExtra("search_str"));
		List<JsonObject> expected = served(i -> i.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query));
		assertTitles(expected, items(search));
		// The results are cached under the md5 of the query. A search intent without cat_id ends
		// the key in "null" through string concatenation.
		ItemO[] cached = (ItemO[]) new ObjectCache().readObject(RuntimeEnvironment.getApplication(),
				"id_" + Utils.md5(query) + "_section_" + sectionPos + "_cat_" + search.getStringExtra("cat_id"));
		assertEquals(expected.size(), cached.length);

		// the same search again comes from the cache, the backend is not needed
		backend.stop();
		ItemsViewController again;
		try {
			// With the backend stopped, this second open can only get its rows from that cache.
			again = items(search);
		} finally {
			backend = StubBackend.start(DATA.toFile());
		}
		assertTitles(expected, again);
		// A product opened from the cached list also finds its item, here the second one.
		assertEquals(expected.get(1).get("title").getAsString(), text(product(again, 1), R.id.title));

		// a search from the item list's own action bar: its rows and the product they open
		ItemsViewController all = items(tap(top, 1));
		all.onQueryTextSubmit("pouch");
		List<JsonObject> pouch = served(i -> i.get("title").getAsString().toLowerCase(Locale.ROOT).contains("pouch"));
		// A search from the list itself refills the rows in place without starting an activity, so
		// the test polls until the count matches.
		waitFor("the items", () -> rows(all).getCount() == pouch.size());
		assertTitles(pouch, all);
		assertEquals(pouch.get(0).get("title").getAsString(), text(product(all, 0), R.id.title));
		// opened again, the section lists all its items, not the last search's
		assertTitles(served(i -> true), items(tap(top, 1)));
	}

	@Test
	public void withoutTheServiceNothingIsFoundAndAPullOrSearchKeepsTheItemsShown() throws Exception {
		CatsViewController top = shop();
		ItemsViewController all = items(tap(top, 1));
		backend.stop();
		try {
			all.onQueryTextSubmit("pouch");
			// The failed search shows a dialog and then dismisses it. Once it is dismissed, the
			// rows must still be all items.
			waitFor("the search", () -> !ShadowDialog.getLatestDialog().isShowing());
			assertTitles(served(i -> true), all);
			// A product opened after the failed search is still the first of all items, so the
			// list's data was not replaced.
			assertEquals(served(i -> true).get(0).get("title").getAsString(), text(product(all, 0), R.id.title));
			PullToRefreshBase<?> view = (PullToRefreshBase<?>) all.findViewById(R.id.pull_refresh_list);
			pull(view);
			waitFor("the reload", () -> !view.isRefreshing());
			assertTitles(served(i -> true), all);

			// "lamp" was never searched before, so with no cache and no backend the list opens
			// empty and toasts no_items_found.
			ItemsViewController none = items(new Intent(RuntimeEnvironment.getApplication(), ItemsViewController.class)
					.putExtra("section_pos", sectionPos).putExtra("search_str", "lamp"));
			assertEquals(0, rows(none).getCount());
			assertEquals(none.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted in finally so later tests in the class still have a backend.
			backend = StubBackend.start(DATA.toFile());
		}
	}

	// --- helpers ---

	private JsonArray read(String file) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	/** The served items that match, in the served order. */
	private List<JsonObject> served(Predicate<JsonObject> match) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : items)
			if (match.test(e.getAsJsonObject()))
				out.add(e.getAsJsonObject());
		return out;
	}

	/** Whether a category is the given one or below it. */
	private boolean within(String cat, String ancestor) {
		// Walks up parent links from cat until it reaches ancestor (true) or runs out of parents
		// (false). A category missing from the file gets parent "" and ends the walk. An empty
		// ancestor always gives false.
		while (!cat.isEmpty() && !cat.equals(ancestor)) {
			String parent = "";
			for (JsonElement e : cats)
				if (e.getAsJsonObject().get("MLID").getAsString().equals(cat))
					parent = e.getAsJsonObject().get("parent").getAsString();
			cat = parent;
		}
		return !cat.isEmpty();
	}

	/** The shop's top categories, opened from the menu through ModuleLauncher. */
	private CatsViewController shop() throws Exception {
		return cats(new Intent().putExtra("section_pos", sectionPos));
	}

	private static CatsViewController cats(Intent extras) throws Exception {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtras(extras);
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, launch).setup().get();
		CatsViewController c = Robolectric.buildActivity(CatsViewController.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		waitFor("the list", () -> list(c).getAdapter() != null);
		return c;
	}

	private static ItemsViewController items(Intent open) throws Exception {
		// Checks the intent targets the item list before building it, so a tap that opened
		// something else fails here.
		assertEquals(ItemsViewController.class.getName(), open.getComponent().getClassName());
		ItemsViewController c = Robolectric.buildActivity(ItemsViewController.class, open).setup().get();
		waitFor("the list", () -> list(c).getAdapter() != null);
		return c;
	}

	private static ProductViewer product(ItemsViewController list, int index) {
		// List positions are one past the wrapped adapter's indexes, so item i is clicked at
		// position i + 1.
		list(list).performItemClick(null, index + 1, index + 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ProductViewer.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(ProductViewer.class, open).setup().get();
	}

	private static Intent tap(Activity a, int position) {
		list(a).performItemClick(null, position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertTitles(List<JsonObject> expected, ItemsViewController list) {
		// Counts are compared first, so the loop never reads past the shown rows.
		assertEquals(expected.size(), rows(list).getCount());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i).get("title").getAsString(), row(list, i)[0]);
	}

	private static ArrayAdapter<?> rows(ItemsViewController c) {
		return (ArrayAdapter<?>) ((HeaderViewListAdapter) list(c).getAdapter()).getWrappedAdapter();
	}

	/** {title, price, thumbnail, "", thumbnail} */
	private static String[] row(ItemsViewController c, int i) {
		return (String[]) rows(c).getItem(i);
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Fails with a ClassCastException if the view is not a TextView, and with a
		// NullPointerException if the id is not in the layout.
		return ((TextView) v).getText().toString();
	}
}
