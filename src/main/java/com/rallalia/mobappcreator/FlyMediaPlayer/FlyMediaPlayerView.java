package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

import org.developerworks.android.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The mini media player bar every module layout holds as R.id.fly_player_view.
 *
 * There is one MediaPlayer for the whole app (static here), so a song keeps playing while the user
 * moves between screens; each screen's bar only shows and controls that shared player. The songs
 * are those of the section MainConfig.getMpSection(): a "RadioVC" section is one stream (its
 * urlExternalFeed, titled with the section name), any other section plays the feed items a
 * playlist stored with MainConfig.setMpSongs (each item's media URL, titled with its title).
 */
public class FlyMediaPlayerView extends LinearLayout
{
	// shared by every bar of the app
	private static MediaPlayer mediaPlayer;
	// {title, url} of each song of the player section
	private static final ArrayList<String[]> songs = new ArrayList<String[]>();
	// for each song of a playlist, the position of its item in MainConfig.getMpSongs() (items without media have none)
	private static final ArrayList<Integer> songItems = new ArrayList<Integer>();
	/**
	 * Index into songs. It stays below songs.size(), or is 0 when the list is empty.
	 */
	private static int currentSong = 0;
	// data source of the shared player; null while nothing is loaded
	private static String loadedUrl = null;
	/**
	 * prepared means the loaded source can be started. paused means the user wants silence, and it
	 * may be set before preparing ends.
	 */
	private static boolean prepared = false;
	private static boolean paused = false;
	// the bar that currently shows the player state (the one of the screen in front)
	private static WeakReference<FlyMediaPlayerView> activeView = new WeakReference<FlyMediaPlayerView>(null);

	private MainConfig appState;
	/**
	 * Kept per bar, unlike the shared state, and cleared by each togglePlayer.
	 */
	private boolean forcePlay = false;

	private ImageButton prevButton;
	private ImageButton playButton;
	private ImageButton nextButton;
	private ProgressBar progress;
	private TextView titleView;

	public FlyMediaPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Translucent black: alpha 0xCC is 204 of 255, i.e. 80%.
		setBackgroundColor(0xCC000000);
		LayoutInflater.from(context).inflate(R.layout.fly_player, this, true);

		prevButton = (ImageButton) findViewById(R.id.fly_player_prev);
		playButton = (ImageButton) findViewById(R.id.fly_player_play);
		nextButton = (ImageButton) findViewById(R.id.fly_player_next);
		progress = (ProgressBar) findViewById(R.id.fly_player_progress);
		titleView = (TextView) findViewById(R.id.fly_player_title);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap always toggles, even if force play was set on this bar.
				setForcePlay(false);
				togglePlayer();
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev and next stop at the ends of the list and do not wrap.
				if (currentSong > 0)
					playSong(currentSong - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSong + 1 < songs.size())
					playSong(currentSong + 1);
			}
		});

		// nothing is shown until a section plays
		setVisibility(View.GONE);
	}

	/**
	 * Loads the songs of the player section (MainConfig.getMpSection()), creates the shared player
	 * the first time, and makes this bar the one that shows the player state.
	 */
	public void initPlayer()
	{
		appState = Utils.getAppConfig(getContext());
		loadSongs(appState.getMpSection());

		// Created only once. Later bars reuse it, so the music goes on across screens.
		if (mediaPlayer == null)
			createMediaPlayer();

		// a new song list may be shorter than the last one
		if (currentSong >= songs.size())
			currentSong = 0;

		activeView = new WeakReference<FlyMediaPlayerView>(this);
		updateViews();
	}

	/**
	 * With force play the next togglePlayer() plays the current song (or keeps it playing) instead
	 * of switching between play and pause.
	 */
	public void setForcePlay(boolean force)
	{
		forcePlay = force;
	}

	/** Makes the song of the item at index of the given list (or of the next item with media) current. */
	public void setCurrentSongIndex(int index)
	{
		int song = 0;
		// Finds the first song whose item is at or after index. With items 0-4 and media only on 1
		// and 3, songItems is [1, 3]. Index 2 then picks song 1 (item 3), and index 4 runs past
		// the end and is clamped to the last song. A radio section has an empty songItems, so it
		// always gets song 0.
		while (song < songItems.size() && songItems.get(song) < index)
			song++;
		index = song;
		if (index >= songs.size())
			index = songs.size() > 0 ? songs.size() - 1 : 0;
		currentSong = index;
		updateViews();
	}

	/**
	 * Plays or pauses the current song, and shows the bar. A song other than the loaded one (or a
	 * forced play of a stopped one) is loaded and started once prepared.
	 */
	public void togglePlayer()
	{
		// Read and cleared first, so the flag applies to this call only, on every path.
		boolean force = forcePlay;
		forcePlay = false;

		if (songs.isEmpty())
		{
			Toast.makeText(getContext(), R.string.fly_player_no_stream, Toast.LENGTH_SHORT).show();
			setVisibility(View.GONE);
			return;
		}

		String url = songs.get(currentSong)[1];
		// Songs are matched by URL. A current song with another URL replaces the loaded one.
		if (loadedUrl != null && loadedUrl.equals(url))
		{
			if (paused)
				resume();
			else if (!force)
				pause();
			// a forced play of the song that already plays keeps it playing
		}
		else
		{
			playSong(currentSong);
		}

		activeView = new WeakReference<FlyMediaPlayerView>(this);
		setVisibility(View.VISIBLE);
		updateViews();
	}

	/**
	 * Shows the small bar with the current song, only while a section is loaded in the player
	 * (playing, preparing or paused).
	 */
	public void showMinifiedPlayer()
	{
		if (appState == null)
			appState = Utils.getAppConfig(getContext());

		activeView = new WeakReference<FlyMediaPlayerView>(this);
		// The bar shows only while something is loaded. stopPlayer clears loadedUrl, so after the
		// last song or an error the bar stays hidden.
		if (appState.getMpSection() != -1 && !songs.isEmpty() && loadedUrl != null)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
		updateViews();
	}

	/**
	 * Hides the bar when its screen goes to the back; the music keeps playing and the next screen's
	 * bar takes over.
	 */
	public void hidePlayer()
	{
		setVisibility(View.GONE);
		// Another bar may already be active, so only this bar's own reference is cleared.
		if (activeView.get() == this)
			activeView = new WeakReference<FlyMediaPlayerView>(null);
	}

	private void loadSongs(int section)
	{
		// Cleared first, so an unknown section or a missing config leaves an empty list, and
		// togglePlayer then shows the no-stream message.
		songs.clear();
		songItems.clear();
		if (appState.getWs() == null || section < 0 || section >= appState.getWs().getSections().size())
			return;

		JSONSections sec = appState.getWs().getSections().get(section);
		if ("RadioVC".equals(sec.getType()))
		{
			String stream = sec.getUrlExternalFeed();
			if (stream != null && !stream.equals(""))
				songs.add(new String[] { sec.getName() == null ? "" : sec.getName(), stream });
		}
		else
		{
			List<Message> items = appState.getMpSongs();
			if (items != null)
			{
				for (int i = 0; i < items.size(); i++)
				{
					Message msg = items.get(i);
					String url = msg.getMedia();
					if (url != null && !url.equals(""))
					{
						songs.add(new String[] { msg.getTitle() == null ? "" : msg.getTitle(), url });
						// Keeps the song-to-item mapping for setCurrentSongIndex. Items without
						// media are skipped.
						songItems.add(i);
					}
				}
			}
		}
	}

	private static void createMediaPlayer()
	{
		mediaPlayer = new MediaPlayer();
		// setAudioAttributes exists from API 21; older versions take the stream type instead.
		if (Build.VERSION.SDK_INT >= 21)
			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
		else
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// a pause while preparing leaves it ready but silent
				if (!paused)
					mp.start();
				updateViews();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// go on with the next song of the list; the last one (or a stream) stops
				if (currentSong + 1 < songs.size())
				{
					playSong(currentSong + 1);
				}
				else
				{
					stopPlayer();
					updateViews();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopPlayer();
				showError();
				updateViews();
				// Returning true marks the error as handled, so the completion listener is not
				// called afterwards.
				return true;
			}
		});
	}

	/** Loads song number index into the shared player and starts it once prepared. */
	private static void playSong(int index)
	{
		if (index < 0 || index >= songs.size())
			return;
		if (mediaPlayer == null)
			createMediaPlayer();

		currentSong = index;
		String url = songs.get(index)[1];

		// reset brings the player back to idle, the only state setDataSource accepts, whatever it
		// was doing.
		mediaPlayer.reset();
		// Until onPrepared runs, pause and resume only set flags and leave the player alone.
		prepared = false;
		paused = false;
		// Set before loading, so a tap while preparing counts as a tap on the loaded song.
		loadedUrl = url;
		try
		{
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			// A failed load clears loadedUrl, so the bar shows play again.
			stopPlayer();
			showError();
		}
		catch (IllegalArgumentException e)
		{
			stopPlayer();
			showError();
		}
		catch (IllegalStateException e)
		{
			stopPlayer();
			showError();
		}
		updateViews();
	}

	private static void resume()
	{
		paused = false;
		// still preparing: onPrepared starts it
		if (prepared)
			mediaPlayer.start();
	}

	private static void pause()
	{
		paused = true;
		// pause is called only while the player is playing.
		if (prepared && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	private static void stopPlayer()
	{
		if (mediaPlayer != null)
			mediaPlayer.reset();
		prepared = false;
		paused = false;
		loadedUrl = null;
	}

	private static void showError()
	{
		FlyMediaPlayerView v = activeView.get();
		if (v != null)
			Toast.makeText(v.getContext(), R.string.fly_player_error, Toast.LENGTH_SHORT).show();
	}

	/** Shows the player state (song title, play or pause, preparing, prev/next) on the active bar. */
	private static void updateViews()
	{
		FlyMediaPlayerView v = activeView.get();
		if (v == null)
			return;

		// Preparing counts as playing: the button shows pause and the spinner runs.
		boolean playing = loadedUrl != null && !paused;
		v.playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		v.progress.setVisibility(playing && !prepared ? View.VISIBLE : View.GONE);

		if (currentSong < songs.size())
			v.titleView.setText(songs.get(currentSong)[0]);
		else
			v.titleView.setText("");

		// Prev and next appear only for two or more songs, so a stream never shows them.
		int navigation = songs.size() > 1 ? View.VISIBLE : View.GONE;
		v.prevButton.setVisibility(navigation);
		v.nextButton.setVisibility(navigation);
		v.prevButton.setEnabled(currentSong > 0);
		v.nextButton.setEnabled(currentSong + 1 < songs.size());
	}
}
