package com.rallalia.mobappcreator.FlyMediaPlayer;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.ralronia.app_29529_32071.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TabRadioPlayerActivityTest {
	private static final int RADIO = 9;

	/** The shared player does not carry over into later tests. */
	@After
	public void stopSharedPlayer() throws Exception {
		freshFlyPlayer();
	}

	@Test
	public void radioSectionStartsItsStreamAtOnceInTheMiniPlayer() throws Exception {
		freshFlyPlayer();
		store(config());
		Intent intent = sectionIntent(RADIO);
		assertEquals(TabRadioPlayerActivity.class.getName(), intent.getComponent().getClassName());

		TabRadioPlayerActivity a = open(TabRadioPlayerActivity.class, intent);
		waitFor("the stream to play", () -> flyPlayer() != null && flyPlayer().isPlaying());
		assertEquals(DataSource.toDataSource("http://admin.appbuilder.example/media/radio.mp3"), shadowOf(flyPlayer()).getDataSource());
		assertEquals(RADIO, ((MainConfig) RuntimeEnvironment.getApplication()).getMpSection());
		View bar = a.findViewById(R.id.fly_player_view);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Radio", ((TextView) bar.findViewById(R.id.fly_player_title)).getText().toString());
	}
}
