/*
 * Checks, under Robolectric, that the video section from the stored configuration opens the player
 * on its video URL. A spinner and its message stay visible until the video view reports it is
 * prepared, and the activity finishes when playback completes. The section intent's data and
 * section id are checked before the activity opens.
 */
package com.rallalia.mobappcreator.VideoPlayer;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.ralronia.app_29529_32071.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Menu index of the video section in the stored configuration; the intent built from it
	 * carries section id 109.
	 */
	private static final int TRAILER = 8;

	@Test
	public void videoSectionPlaysWithTheSpinnerUntilPreparedAndClosesAtTheEnd() throws Exception {
		store(config());
		Intent intent = sectionIntent(TRAILER);
		String video = "https://admin.appbuilder.example/media/trailer.mp4";
		assertEquals(Uri.parse(video), intent.getData());
		assertEquals("109", intent.getStringExtra("section_id"));

		VideoPlayerActivity a = open(VideoPlayerActivity.class, intent);
		ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.myvideoview));
		assertEquals(video, v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		// the spinner (id 4) and its message (id 5) until the video is prepared
		View spinner = a.findViewById(4), message = a.findViewById(5);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());
		// Robolectric's video view never prepares on its own, so the test fires the listener the
		// activity registered, with no player passed.
		v.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.GONE, message.getVisibility());
		assertFalse(a.isFinishing());

		v.getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
	}
}
