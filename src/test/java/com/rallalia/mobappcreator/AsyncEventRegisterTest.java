/*
 * Checks that opening a section sends one view event to the stub backend. The main screen starts
 * first, the section at position 5 is launched through ModuleLauncher, and the screen that
 * ModuleLauncher starts is built. The backend must then hold exactly one event naming section 106
 * and the application's user id. The backend runs for the whole class, loaded from the directory
 * given by the "stub.data" system property.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AsyncEventRegisterTest {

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
	public void openingASectionReportsItsViewWithTheAppsUser() throws Exception {
		SectionTestSupport.store(SectionTestSupport.config());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SectionTestSupport.nextStarted(main);
		MainConfig appState = (MainConfig) main.getApplication();
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class,
				new Intent(main, ModuleLauncher.class).putExtra("section_pos", 5)).create().get();
		Intent about = SectionTestSupport.nextStarted(launcher);
		Robolectric.buildActivity(WebViewController.class, about).setup();
		// The test waits for the event before comparing, so the assertion only runs once the
		// backend has received something.
		SectionTestSupport.waitFor("the section view event", () -> !backend.events().isEmpty());
		assertEquals(Arrays.asList("sectionID 106 " + appState.getUserUuid()), backend.events());
	}
}
