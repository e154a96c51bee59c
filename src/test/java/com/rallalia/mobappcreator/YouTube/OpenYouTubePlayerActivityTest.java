package com.rallalia.mobappcreator.YouTube;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.ralronia.app_29529_32071.R;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class OpenYouTubePlayerActivityTest {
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
		// Runs before each test, so every activity opens with the configuration already stored.
		store(config());
	}

	@Test
	public void youtubeLinkPlaysTheVideoStreamAndClosesAtTheEnd() throws Exception {
		Intent intent = new Intent(null, Uri.parse("ytv://Xy7sWav3k0Q"), RuntimeEnvironment.getApplication(), OpenYouTubePlayerActivity.class);

		OpenYouTubePlayerActivity a = open(OpenYouTubePlayerActivity.class, intent);
		ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.youtube_video_view));
		View spinner = a.findViewById(R.id.youtube_progress);
		// The video info is fetched in the background, so the test polls until the view has been
		// given a URI.
		waitFor("the video info", () -> v.getVideoURIString() != null);
		assertEquals("https://www.youtube.com/media/clip1.mp4", v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		v.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, spinner.getVisibility());
		v.getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void unknownIdOrNoDataClosesWithAMessage() throws Exception {
		Intent unknown = new Intent(null, Uri.parse("ytv://NoSuchVideo"), RuntimeEnvironment.getApplication(), OpenYouTubePlayerActivity.class);
		OpenYouTubePlayerActivity a = open(OpenYouTubePlayerActivity.class, unknown);
		// For an unknown id the backend answers with an error. The activity then finishes with a
		// toast that joins its own message and the error text.
		waitFor("the video info", a::isFinishing);
		assertEquals("El vídeo no está disponible: This video does not exist.", ShadowToast.getTextOfLatestToast());

		OpenYouTubePlayerActivity empty = open(OpenYouTubePlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OpenYouTubePlayerActivity.class));
		assertTrue(empty.isFinishing());
		assertEquals("No hay vídeo que reproducir", ShadowToast.getTextOfLatestToast());
	}
}
