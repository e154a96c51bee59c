/*
 * Runs a real first start of MainActivity against a StubBackend serving the data directory named
 * by the stub.data system property, and checks three results: MainActivity starts ListMenu and
 * finishes, the served config is kept in shared preferences, and each section icon lies in the
 * private store directory under its final name. It then builds ListMenu from the intent
 * MainActivity sent and compares each row with the served section names.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// The backend field is static, so one server is started for the whole class and stopped in
		// stopBackend.
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void firstStartLoadsTheConfigFromTheBackendKeepsItsImagesAndShowsItsSections() throws Exception {
		// The expected config is parsed from the same config.json the backend serves, so counts
		// and names are compared against what the app downloaded.
		WSResponse served = new Gson().fromJson(SectionTestSupport.config(), WSResponse.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// nextStarted polls for up to 20 s, because the config load runs on real threads and the
		// started intent appears only once it is done.
		Intent next = nextStarted(main);
		assertEquals(ListMenu.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// kept for the next start
		String stored = main.getSharedPreferences("mobappcreator_store", 0).getString("appConfig", "");
		// Only the section count is compared; the stored string must parse back into a WSResponse.
		assertEquals(served.getSections().size(), new Gson().fromJson(stored, WSResponse.class).getSections().size());
		// each section icon downloaded under a temporary name and renamed into place
		MainConfig appState = (MainConfig) main.getApplication();
		File dir = main.getDir("mobappcreator_store", Context.MODE_PRIVATE);
		for (int i = 0; i < served.getSections().size(); i++) {
			// The expected file name is the URL's path and query with each '/', '.' and '=' turned
			// into '_'; for example, a file part of "/a/b.png" gives "_a_b_png".
			String name = new URL(Utils.makeImageURL(appState, served.getSections().get(i).getIcon(), 0, i)).getFile()
					.replace("/", "_").replace(".", "_").replace("=", "_");
			assertTrue(name, new File(dir, name).exists());
			// No file named with the app ID, a dot and that name may be left behind.
			assertFalse(name, new File(dir, served.getConfig().getAppID() + "." + name).exists());
		}

		// The intent MainActivity sent is reused, so ListMenu gets the same extras it would on a
		// device.
		ListMenu menu = Robolectric.buildActivity(ListMenu.class, next).setup().get();
		ListView list = menu.getListView();
		assertEquals(served.getSections().size(), list.getAdapter().getCount());
		// Row i's label must equal section i's name, in config order.
		for (int i = 0; i < served.getSections().size(); i++)
			assertEquals(served.getSections().get(i).getName(), ((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.label)).getText().toString());
	}
}
