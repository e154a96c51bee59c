/*
 * Starts MainActivity with no config stored and no backend started, then waits until the
 * description view shows could_not_obtain_data. The progress marker must then be gone, no activity
 * started, and MainActivity not finishing.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ralronia.app_29529_32071.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first start when the backend cannot be reached (no stand-in running) and no config is stored. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOfflineTest {

	@Test
	public void firstStartWithoutBackendShowsTheMessageInsteadOfAMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String message = main.getString(R.string.could_not_obtain_data);
		TextView description = (TextView) main.findViewById(R.id.description);
		// The failure arrives after setup returns, so the text is polled instead of checked at
		// once.
		SectionTestSupport.waitFor("the offline message", () -> description.getText().toString().equals(message));
		assertEquals(View.GONE, main.findViewById(R.id.marker_progress).getVisibility());
		// No started activity means the app stays on this screen rather than opening a menu.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}
}
