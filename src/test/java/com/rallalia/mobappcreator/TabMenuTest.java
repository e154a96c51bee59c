package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;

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
		JsonArray sections = SectionTestSupport.storeWithMenuType("0").getAsJsonArray("sections");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent launch = nextStarted(main);
		assertEquals(ModuleLauncher.class.getName(), launch.getComponent().getClassName());
		assertEquals(0, launch.getIntExtra("section_pos", -1));
		Intent first = nextStarted(Robolectric.buildActivity(ModuleLauncher.class, launch).create().get());
		assertEquals(TableViewController.class.getName(), first.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(TableViewController.class, first).setup().get();
		// Robolectric's TabHost keeps the tabs itself (ShadowTabHost): each tab's spec has its
		// indicator, and choosing a tab is setCurrentTab, as a tap on the tab widget does
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		assertEquals(0, tabs.getCurrentTab());
		for (int i = 0; i < sections.size(); i++) {
			ViewGroup tab = (ViewGroup) shadowOf(shadowOf(tabs).getSpecByTag(String.valueOf(i))).getIndicatorAsView();
			assertEquals(sections.get(i).getAsJsonObject().get("name").getAsString(),
					((TextView) tab.getChildAt(tab.getChildCount() - 1)).getText().toString());
		}
		assertNull(shadowOf(tabs).getSpecByTag(String.valueOf(sections.size())));

		tabs.setCurrentTab(3);
		Intent next = nextStarted(screen);
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("section_pos", -1));
		assertTrue(screen.isFinishing());

		// the section it opens (Dishes, a category screen) has the bar with its own tab selected
		Intent dishes = nextStarted(Robolectric.buildActivity(ModuleLauncher.class, next).create().get());
		assertEquals(CategoryViewController.class.getName(), dishes.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(CategoryViewController.class, dishes).setup().get();
		assertEquals(3, ((TabHost) opened.findViewById(android.R.id.tabhost)).getCurrentTab());
	}
}
