package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.Coverflow.CoverflowActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CategoryViewControllerTest {
	/**
	 * Section positions in the stored config: DISHES opens a category list, and BRANDS opens a
	 * cover flow, as the coverflow test asserts.
	 */
	private static final int DISHES = 3, BRANDS = 4;
	private static StubBackend backend;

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
		store(config());
	}

	/**
	 * Checks the intent's target before opening it, then waits until the list has an adapter so
	 * that later row reads see data.
	 */
	private static CategoryViewController categories(Intent intent) throws Exception {
		assertEquals(CategoryViewController.class.getName(), intent.getComponent().getClassName());
		final CategoryViewController c = open(CategoryViewController.class, intent);
		waitFor("the categories", () -> list(c).getAdapter() != null);
		return c;
	}

	/** The screen a tap at list position pos leads to, through ModuleLauncher. */
	private static Intent tap(CategoryViewController c, int pos) {
		ListView list = list(c);
		// A null view still runs the list's item-click listener with pos and the adapter's item id
		// for that position.
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		// The click first starts ModuleLauncher; launching that intent yields the screen it goes
		// on to start, which is what the tests inspect.
		Intent toLauncher = next(c);
		assertEquals(ModuleLauncher.class.getName(), toLauncher.getComponent().getClassName());
		return launch(toLauncher);
	}

	private static String[] items(Intent intent) throws Exception {
		assertEquals(TableViewController.class.getName(), intent.getComponent().getClassName());
		final TableViewController t = open(TableViewController.class, intent);
		waitFor("the items", () -> list(t).getAdapter() != null);
		Adapter rows = data(list(t));
		String[] titles = new String[rows.getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((String[]) rows.getItem(i))[0];
		return titles;
	}

	private static String title(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.cvc_title)).getText().toString();
	}

	@Test
	public void categoriesListWithViewAllAndCategoryOpensItsItems() throws Exception {
		CategoryViewController c = categories(sectionIntent(DISHES));
		ListView list = list(c);
		assertEquals(3, data(list).getCount());
		assertEquals("Ver todo", title(list, 0));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.cvc_thumb).getVisibility());
		assertEquals("Starters", title(list, 1));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.cvc_thumb).getVisibility());
		assertEquals("Mains", title(list, 2));
		assertEquals(View.VISIBLE, c.findViewById(R.id.header_img).getVisibility());
		assertTrue(c.findViewById(R.id.header_img).getLayoutParams().height > 0);
		@SuppressWarnings("unchecked")
		List<Message> cached = (List<Message>) new ObjectCache().readObject(RuntimeEnvironment.getApplication(),
				"cat_section_3_cat_id_");
		assertEquals("Starters", cached.get(0).getTitle());

		// Tap positions run one ahead of the data indices used by title(): Starters is index 1 but
		// tap position 2, and it leads to category 11.
		Intent starters = tap(c, 2);
		assertEquals("11", starters.getStringExtra("cat_id"));
		assertEquals("Starters", starters.getStringExtra("title"));
		assertEquals("[Tomato soup, Garlic bread]", Arrays.toString(items(starters)));
	}

	@Test
	public void rowPositionsPickTheirCategoryWithAndWithoutViewAll() throws Exception {
		CategoryViewController c = categories(sectionIntent(DISHES));
		Intent all = tap(c, 1);
		assertEquals("", all.getStringExtra("cat_id"));
		assertEquals("Ver todo", all.getStringExtra("title"));
		assertEquals(5, items(all).length);
		assertEquals("12", tap(c, 3).getStringExtra("cat_id"));

		JsonObject config = config();
		section(config, DISHES).addProperty("hideViewAll", "1");
		store(config);
		((MainConfig) RuntimeEnvironment.getApplication()).setWs(null);
		c = categories(sectionIntent(DISHES));
		assertEquals(2, data(list(c)).getCount());
		assertEquals("Starters", title(list(c), 0));
		assertEquals("11", tap(c, 1).getStringExtra("cat_id"));
		assertEquals("12", tap(c, 2).getStringExtra("cat_id"));
	}

	@Test
	public void categoryWithSubcategoriesOpensThemAndTheirItems() throws Exception {
		CategoryViewController c = categories(sectionIntent(DISHES));
		// Mains has subcategories, so the tap leads to another CategoryViewController rather than
		// an item list; categories() asserts that target.
		Intent mains = tap(c, 3);
		assertEquals("12", mains.getStringExtra("cat_id"));
		CategoryViewController sub = categories(mains);
		assertEquals("Pasta", title(list(sub), 1));
		assertEquals("Grill", title(list(sub), 2));
		// In the sub list, position 2 is index 1, Pasta, with id 121, whose items are listed next.
		Intent pasta = tap(sub, 2);
		assertEquals("121", pasta.getStringExtra("cat_id"));
		assertEquals("[Lasagne, Carbonara]", Arrays.toString(items(pasta)));
	}

	@Test
	public void coverFlowShowsCategoriesAndTapOpensTheirItems() throws Exception {
		Intent intent = sectionIntent(BRANDS);
		assertEquals(CoverflowActivity.class.getName(), intent.getComponent().getClassName());
		final CoverflowActivity c = open(CoverflowActivity.class, intent);
		final FancyCoverFlow flow = (FancyCoverFlow) c.findViewById(R.id.fancyCoverFlow);
		waitFor("the cover flow", () -> flow.getAdapter() != null);
		assertEquals(3, flow.getAdapter().getCount());
		// Builds the view of the second cover; find walks that view tree looking for a TextView
		// with exactly this text.
		View item = flow.getAdapter().getView(1, null, flow);
		assertTrue(item.toString(), find(item, "Blue Knots"));
		clickImage(item);
		Intent brand = launch(next(c));
		assertEquals("52", brand.getStringExtra("cat_id"));
		assertEquals("Blue Knots", brand.getStringExtra("title"));
		// the brand has one item, which opens straight into its detail
		final TableViewController t = open(TableViewController.class, brand);
		// The table screen closes itself after forwarding its single item to the detail, so
		// isFinishing signals that the detail intent exists.
		waitFor("the brand's item", () -> t.isFinishing());
		assertEquals("Blue Knots", next(t).getStringExtra("title"));
	}

	/**
	 * Depth-first search: a TextView matches only on exact text and ends that branch, and a
	 * ViewGroup is searched child by child until the first match.
	 */
	private static boolean find(View v, String text) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().equals(text);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (find(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Clicks the first ImageView in depth-first order that has a click listener and returns
	 * performClick's result; returns false when there is none.
	 */
	private static boolean clickImage(View v) {
		if (v instanceof android.widget.ImageView && v.hasOnClickListeners())
			return v.performClick();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (clickImage(((android.view.ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}
}
