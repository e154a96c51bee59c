/*
 * Checks the tab menu (menu type "0") against the stub backend, following the same launch path
 * MainActivity, ModuleLauncher, TableViewController for section 0. The first screen must show one
 * tab per section, labelled with the section name, with tab 0 selected and the section's list laid
 * out above the tab bar. Tapping tab 3 relaunches ModuleLauncher for section 3 and finishes the
 * screen. The screen that opens must have its own tab, 3, selected.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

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
public class TabMenuTest {

	/**
	 * Started once before the class and stopped after it.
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

	@Test
	public void tabAppOpensFirstSectionWithOneTabPerSectionAndATabOpensItsSection() throws Exception {
		// Stored before MainActivity starts, so the app reads menu type "0".
		JsonArray sections = SectionTestSupport.storeWithMenuType("0").getAsJsonArray("sections");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent launch = nextStarted(main);
		assertEquals(ModuleLauncher.class.getName(), launch.getComponent().getClassName());
		assertEquals(0, launch.getIntExtra("section_pos", -1));
		Intent first = nextStarted(Robolectric.buildActivity(ModuleLauncher.class, launch).create().get());
		assertEquals(TableViewController.class.getName(), first.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(TableViewController.class, first).setup().get();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		// Runs the work posted to the main looper, so the tab host has settled before its current
		// tab is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tabs.getCurrentTab());
		TabWidget bar = tabs.getTabWidget();
		assertEquals(sections.size(), bar.getTabCount());
		for (int i = 0; i < sections.size(); i++) {
			// The title is the last child of each tab view.
			ViewGroup tab = (ViewGroup) bar.getChildTabViewAt(i);
			assertEquals(sections.get(i).getAsJsonObject().get("name").getAsString(),
					((TextView) tab.getChildAt(tab.getChildCount() - 1)).getText().toString());
		}
		// the section's list shows above the tab bar
		View list = screen.findViewById(R.id.pull_refresh_list);
		// Window coordinates, with y at index 1. The list's bottom edge (y + height) must not go
		// below the bar's top edge. The height checks make sure layout has actually happened.
		int[] listAt = new int[2];
		int[] barAt = new int[2];
		list.getLocationInWindow(listAt);
		bar.getLocationInWindow(barAt);
		assertTrue(list.getHeight() > 0 && bar.getHeight() > 0);
		assertTrue(listAt[1] + list.getHeight() <= barAt[1]);

		// Tab 3 relaunches through ModuleLauncher with section_pos 3 rather than switching content
		// in place.
		bar.getChildTabViewAt(3).performClick();
		Intent next = nextStarted(screen);
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("section_pos", -1));
		assertTrue(screen.isFinishing());

		// the section it opens (Dishes, a category screen) has the bar with its own tab selected
		Intent dishes = nextStarted(Robolectric.buildActivity(ModuleLauncher.class, next).create().get());
		// Section 3 is a category screen in the stub config, so it opens CategoryViewController.
		assertEquals(CategoryViewController.class.getName(), dishes.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(CategoryViewController.class, dishes).setup().get();
		assertEquals(3, ((TabHost) opened.findViewById(android.R.id.tabhost)).getCurrentTab());
	}
}
