/*
 * Robolectric tests of the mini player bar that screens show under the id fly_player_view, driven
 * by one player that all screens share. The bar stays hidden until a section plays. After that it
 * appears on screens opened or resumed later and shows the playing section's title. Its play
 * button pauses and resumes that same player. Each test first clears the shared player and stores
 * config(), and polls with waitFor until flyPlayer() reports playing before it checks the bar.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.WebViewController;
import com.ralronia.app_29529_32071.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FlyMediaPlayerViewTest {
	/**
	 * Section positions in the configuration that config() returns, in the form sectionIntent
	 * takes them.
	 */
	private static final int BRANDS = 4, WELCOME = 6, RADIO = 9, SONGS = 10, EVENTS = 16;

	@Before
	public void setUp() throws Exception {
		// Clearing the player first means no stream from an earlier test can make the bar visible.
		freshFlyPlayer();
		// Screens opened later in the test read their sections from this stored configuration.
		store(config());
	}

	/**
	 * Every screen's layout holds the bar under this one id, so the same lookup works on any
	 * activity.
	 */
	private static View bar(Activity a) {
		return a.findViewById(R.id.fly_player_view);
	}

	/** The shared player does not carry over into later tests. */
	@After
	public void stopSharedPlayer() throws Exception {
		freshFlyPlayer();
	}

	@Test
	public void miniPlayerShowsOnTheNextScreensOnlyOnceASectionPlays() throws Exception {
		// Nothing has played yet, so a plain screen keeps the bar hidden.
		assertEquals(View.GONE, bar(open(WebViewController.class, sectionIntent(WELCOME))).getVisibility());

		// setup() runs create, start and resume, and the radio screen starts its stream in that
		// cycle.
		ActivityController<TabRadioPlayerActivity> radio = Robolectric.buildActivity(TabRadioPlayerActivity.class, sectionIntent(RADIO)).setup();
		waitFor("the stream to play", () -> flyPlayer() != null && flyPlayer().isPlaying());
		MediaPlayer player = flyPlayer();
		// Paused as when another screen opens over it; the radio screen has not resumed since the
		// stream started, so its own bar is still hidden.
		radio.pause();
		assertEquals(View.GONE, bar(radio.get()).getVisibility());

		// A screen opened after playback has begun shows the bar, titled with the playing
		// section's name.
		View next = bar(open(WebViewController.class, sectionIntent(WELCOME)));
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals("Radio", ((TextView) next.findViewById(R.id.fly_player_title)).getText().toString());
		// the same player goes on playing
		assertSame(player, flyPlayer());
		assertTrue(player.isPlaying());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void screensShowTheMiniPlayerAgainWhenTheyResume() throws Exception {
		ActivityController<TabRadioPlayerActivity> radio = Robolectric.buildActivity(TabRadioPlayerActivity.class, sectionIntent(RADIO)).setup();
		waitFor("the stream to play", () -> flyPlayer() != null && flyPlayer().isPlaying());
		// RADIO reuses the radio screen's controller, while the other sections are built from
		// whatever class sectionIntent names, so the loop follows each section's own screen type.
		for (int section : new int[] { RADIO, BRANDS, SONGS, EVENTS }) {
			Intent intent = sectionIntent(section);
			ActivityController<?> screen = section == RADIO ? radio
					: Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			// paused under a screen that does not cover it all, then back in front
			screen.pause().resume();
			// The failure message names the screen class that kept its bar hidden.
			assertEquals(intent.getComponent().getClassName(), View.VISIBLE, bar(screen.get()).getVisibility());
		}
	}

	@Test
	public void playButtonPausesAndResumesTheStream() throws Exception {
		Intent intent = sectionIntent(RADIO);
		// Confirms that the radio section maps to the radio screen before that screen is opened.
		assertEquals(TabRadioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		TabRadioPlayerActivity radio = open(TabRadioPlayerActivity.class, intent);
		waitFor("the stream to play", () -> flyPlayer() != null && flyPlayer().isPlaying());
		// The player's source is the stream address from the configuration.
		assertEquals(DataSource.toDataSource("http://admin.appbuilder.example/media/radio.mp3"), shadowOf(flyPlayer()).getDataSource());
		// The application records the position of the section now playing.
		assertEquals(RADIO, ((MainConfig) RuntimeEnvironment.getApplication()).getMpSection());
		View play = bar(radio).findViewById(R.id.fly_player_play);

		play.performClick();
		assertFalse(flyPlayer().isPlaying());
		// The first click pauses rather than stops, so the same player can resume, and the bar
		// stays visible while paused.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(flyPlayer()).getState());
		assertEquals(View.VISIBLE, bar(radio).getVisibility());
		// The second click restarts the same paused player.
		play.performClick();
		assertTrue(flyPlayer().isPlaying());
	}
}
