/*
 * Tests the events section against the stub backend and the object cache. events() opens
 * EventViewController and waits until both pager pages have built their lists. page() reaches a
 * page's list through the pager adapter's fragments, and detail() taps a row and opens the
 * DetailActivity it starts. Some tests first write their own event list to the cache under
 * "section_16_cat_", and the screen then shows that list. The tests check the split around the
 * current time, the detail's date fields and calendar intent, the view of an event with no date,
 * and closing while loading.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class EventViewControllerTest {
	private static final int EVENTS = 16;
	/**
	 * The pattern of every Message date, used both to build test dates and to parse the expected
	 * ones.
	 */
	private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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

	/** The events section, once both tabs' lists are built; page 0 = next events, 1 = past. */
	private static EventViewController events() throws Exception {
		Intent intent = sectionIntent(EVENTS);
		assertEquals(EventViewController.class.getName(), intent.getComponent().getClassName());
		final EventViewController e = open(EventViewController.class, intent);
		waitFor("both tabs", () -> page(e, 0) != null && page(e, 1) != null);
		return e;
	}

	/**
	 * Returns null until the adapter exists, the fragment at that position has been made and its
	 * view is built; events() relies on this to know both tabs are ready.
	 */
	private static ListView page(EventViewController e, int tab) throws Exception {
		ViewPager pager = (ViewPager) e.findViewById(R.id.pager);
		if (pager.getAdapter() == null)
			return null;
		// the pages the pager made, by position
		List<?> made = (List<?>) field(pager.getAdapter(), FragmentStatePagerAdapter.class, "mFragments");
		// Positions the adapter has not made yet are either beyond the list's size or null inside
		// it, and both cases give null here.
		Fragment f = made.size() > tab ? (Fragment) made.get(tab) : null;
		if (f == null || f.getView() == null)
			return null;
		return ((PullToRefreshListView) f.getView().findViewById(R.id.event_list)).getRefreshableView();
	}

	private static List<String> titles(ListView list) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < data(list).getCount(); i++)
			t.add(((Message) data(list).getItem(i)).getTitle());
		return t;
	}

	private static DetailActivity detail(EventViewController e, int tab, int row) throws Exception {
		tapRow(page(e, tab), row);
		Intent intent = next(e);
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		return open(DetailActivity.class, intent);
	}

	private static String text(DetailActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static Message event(String title, long fromNow) {
		Message m = new Message();
		m.setTitle(title);
		// The guid copies the title, so each test event has its own id.
		m.setGuid(title);
		// The date is now shifted by fromNow milliseconds; for example, -3600000 gives an event
		// one hour ago.
		m.setDate(DF.format(new Date(System.currentTimeMillis() + fromNow)));
		return m;
	}

	@Test
	public void tabsSplitNextAndPastEventsAndTapShowsTheEventsDate() throws Exception {
		EventViewController e = events();
		ViewPager pager = (ViewPager) e.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Próximos eventos", pager.getAdapter().getPageTitle(0));
		assertEquals("Eventos pasados", pager.getAdapter().getPageTitle(1));
		assertEquals("[Harbour centenary, Tall ships meeting]", titles(page(e, 0)).toString());
		assertEquals("[Founders' day parade, Old year concert]", titles(page(e, 1)).toString());

		DetailActivity d = detail(e, 0, 0);
		assertTrue(d.getIntent().getBooleanExtra("isEvent", false));
		assertEquals("2091-07-14 18:00:00", d.getIntent().getStringExtra("date"));
		assertEquals("Harbour centenary", text(d, R.id.title));
		Date date = DF.parse("2091-07-14 18:00:00");
		// The expected month is built with the default locale's full month name in upper case, so
		// the check does not depend on the locale the test runs in.
		assertEquals(new SimpleDateFormat("MMMMMMMMM").format(date).toUpperCase(), text(d, R.id.month));
		assertEquals("14", text(d, R.id.day));
		assertEquals("2091", text(d, R.id.year));
		assertEquals("18:00", text(d, R.id.hour));
		assertEquals(View.VISIBLE, d.findViewById(R.id.calendar_btn).getVisibility());

		// an event without -showTime- shows no time
		d = detail(e, 1, 1);
		// Row 1 of the past tab is the second past event, whose day is 30.
		assertEquals("30", text(d, R.id.day));
		assertEquals(View.GONE, d.findViewById(R.id.hour).getVisibility());
	}

	@Test
	public void eventsSplitAtNowKeepingFeedOrderAndPositions() throws Exception {
		List<Message> cached = new ArrayList<Message>();
		// Past and future events are interleaved, so the test shows that each tab keeps the cache
		// order of its own events.
		cached.add(event("An hour ago", -3600 * 1000L));
		cached.add(event("In an hour", 3600 * 1000L));
		cached.add(event("A minute ago", -60 * 1000L));
		cached.add(event("Tomorrow", 24 * 3600 * 1000L));
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_16_cat_", cached);
		EventViewController e = events();
		assertEquals("[In an hour, Tomorrow]", titles(page(e, 0)).toString());
		assertEquals("[An hour ago, A minute ago]", titles(page(e, 1)).toString());
		tapRow(page(e, 1), 1);
		// Row 1 of the past tab is "A minute ago", index 2 in the cached list. msg_pos carries
		// that cached index, not the row number.
		assertEquals(2, next(e).getIntExtra("msg_pos", -1));
	}

	@Test
	public void eventWithoutAReadableDateOpensAsAPlainItem() throws Exception {
		List<Message> cached = new ArrayList<Message>();
		cached.add(event("Date to be announced", 0));
		// The date is cleared after event() sets it, so the screen has no date to read.
		cached.get(0).setDate("");
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_16_cat_", cached);
		DetailActivity d = detail(events(), 0, 0);
		assertEquals("Date to be announced", text(d, R.id.title));
		assertEquals(View.GONE, d.findViewById(R.id.date_container).getVisibility());
	}

	@Test
	public void closingTheScreenWhileTheFeedLoadsTakesItsDialogAlong() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask handed to the executor is stored in the list instead of running, so the
		// feed load is still pending while the screen is shown and destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<EventViewController> e = Robolectric.buildActivity(EventViewController.class, sectionIntent(EVENTS)).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		e.pause().stop().destroy();
		// Destroying the screen must dismiss the dialog it showed while loading.
		assertFalse(loading.isShowing());
		// the load that ends later does not touch the closed screen's window
		ShadowPausedAsyncTask.reset();
		// The held tasks run only after the executor is reset, and idling the main looper then
		// delivers their results; the test passes if none of this throws.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void calendarButtonAndMenuAddTheEventForOneHour() throws Exception {
		DetailActivity d = detail(events(), 0, 0);
		long begin = DF.parse("2091-07-14 18:00:00").getTime();
		d.findViewById(R.id.calendar_btn).performClick();
		Intent add = next(d);
		assertEquals(Intent.ACTION_EDIT, add.getAction());
		assertEquals("vnd.android.cursor.item/event", add.getType());
		assertEquals(begin, add.getLongExtra("beginTime", 0));
		// The end time is the begin time plus 3,600,000 ms, one hour.
		assertEquals(begin + 3600 * 1000L, add.getLongExtra("endTime", 0));
		assertEquals("Harbour centenary", add.getStringExtra("title"));

		// Menu item 2 must start a calendar intent with the same begin time as the button.
		shadowOf(d).clickMenuItem(2);
		assertEquals(begin, next(d).getLongExtra("beginTime", 0));
	}
}
