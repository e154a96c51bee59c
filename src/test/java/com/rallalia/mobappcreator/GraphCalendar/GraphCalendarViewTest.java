/*
 * Tests the schedule screen on an 800x400 mdpi landscape screen. The programme image loads from a
 * StubBackend while a wait dialog shows. The top day strip, the left hour strip and the corner get
 * sizes scaled from the configured fixed row height and column width, and their bitmaps match the
 * image's width, its height or the strip size. A drag on the programme scrolls the day strip
 * across and the hour strip down, and it stops at the image's edges. The image library's static
 * state is reset around each test, so no measurements or cached image carry over.
 */
package com.rallalia.mobappcreator.GraphCalendar;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubBackend;

/** A landscape phone, so the programme image (780x320) is larger than the screen both ways. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class GraphCalendarViewTest {
	/**
	 * Position of the schedule section in the stored configuration.
	 */
	private static final int SCHEDULE = 21;
	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/**
	 * Assumes the view shows a BitmapDrawable.
	 */
	private static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * The down time and the event time are the same instant and no meta keys are held; dispatching
	 * goes through the view's own touch handling.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** As in a fresh process: the image library measures this screen and has the programme in memory no more. */
	@Before
	@After
	public void freshImageLibrary() throws Exception {
		// Clearing the library's static metrics and resources fields makes it measure again under
		// this test's screen qualifiers instead of keeping an earlier configuration.
		for (String name : new String[] { "mMetrics", "mResources" }) {
			Field f = UrlImageViewHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Dropping the cached programme image forces a new download from the backend.
		UrlImageViewHelper.remove("https://admin.appbuilder.example/render/w10000/32071/29529/122/programme.png");
	}

	@Test
	public void stripsHaveTheConfiguredSizesAndFollowTheProgrammeScroll() throws Exception {
		store(config());
		GraphCalendarView a = open(GraphCalendarView.class, sectionIntent(SCHEDULE));
		// The wait dialog shown while the image loads is taken now, before it closes.
		Dialog wait = ShadowDialog.getLatestDialog();
		ImageView programme = (ImageView) a.findViewById(R.id.program_img), day = (ImageView) a.findViewById(R.id.day_img),
				hour = (ImageView) a.findViewById(R.id.hour_img), corner = (ImageView) a.findViewById(R.id.corner_img);
		// The dialog closes once the image is in place.
		waitFor("the programme image", () -> !wait.isShowing());

		// 800 px wide: 2.5 times the 320 of the design, halved; fixedRowHeight 40, fixedColumnWidth 60
		int dayHeight = 50, hourWidth = 75;
		assertEquals(dayHeight, day.getLayoutParams().height);
		assertEquals(hourWidth, hour.getLayoutParams().width);
		assertEquals(hourWidth, corner.getLayoutParams().width);
		assertEquals(dayHeight, corner.getLayoutParams().height);
		Bitmap whole = bitmap(programme);
		// The image is scaled by the same 1.25 as the strips: 780 becomes 975 and 320 becomes 400.
		assertEquals(975, whole.getWidth());
		assertEquals(400, whole.getHeight());
		// The day strip spans the whole image width, and the hour strip further down spans its
		// whole height.
		assertEquals(whole.getWidth(), bitmap(day).getWidth());
		assertEquals(dayHeight, bitmap(day).getHeight());
		assertEquals(hourWidth, bitmap(hour).getWidth());
		assertEquals(whole.getHeight(), bitmap(hour).getHeight());
		assertEquals(hourWidth, bitmap(corner).getWidth());
		assertEquals(dayHeight, bitmap(corner).getHeight());

		// a drag up and left: the day strip follows across, the hour strip down
		touch(programme, MotionEvent.ACTION_DOWN, 400, 200);
		touch(programme, MotionEvent.ACTION_MOVE, 380, 190);
		assertEquals(20, programme.getScrollX());
		assertEquals(10, programme.getScrollY());
		assertEquals(20, day.getScrollX());
		assertEquals(0, day.getScrollY());
		assertEquals(0, hour.getScrollX());
		assertEquals(10, hour.getScrollY());
		// far beyond the image's edge: it stops there (half the excess: (975-800)/2, (400-(400-75))/2)
		touch(programme, MotionEvent.ACTION_MOVE, 80, 40);
		assertEquals(87, programme.getScrollX());
		assertEquals(38, programme.getScrollY());
		assertEquals(87, day.getScrollX());
		assertEquals(38, hour.getScrollY());
		// The corner never scrolls on either axis.
		assertEquals(0, corner.getScrollX() + corner.getScrollY());
	}

	@Test
	public void closingTheScreenWhileTheImageLoadsTakesItsDialogAlong() throws Exception {
		store(config());
		// An executor that drops every task means the image load never runs, so the wait dialog
		// stays open.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		ActivityController<GraphCalendarView> a = Robolectric.buildActivity(GraphCalendarView.class, sectionIntent(SCHEDULE)).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Destroying the screen dismisses the dialog it opened.
		a.pause().stop().destroy();
		assertFalse(wait.isShowing());
		// the download that never ran is forgotten
		((Map<?, ?>) field(null, UrlImageViewHelper.class, "mPendingDownloads")).clear();
	}
}
