/*
 * Plays the video whose URI arrives as the launching intent's data, in a fullscreen window that
 * keeps the screen lit, and closes itself when playback ends. onCreate sets up the window, passes
 * the intent's section id to an AsyncEventRegister task, builds the layout with a centred spinner
 * and a caption beneath it, then wires a media controller and listeners and starts playback. The
 * spinner and caption are hidden once the player reports it is prepared. onPause starts and
 * onResume stops a transition timer on the shared app config, and onResume also runs an
 * AsyncConfRetrieve task when that config's wasInBackground flag is set.
 */
package com.rallalia.mobappcreator.VideoPlayer;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

public class VideoPlayerActivity extends Activity {

	protected VideoView mVideoView;
	protected ProgressBar mProgressBar;
	protected TextView mProgressMessage;
	private MainConfig appState;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// get section id from intent
		String section_id = getIntent().getExtras().getString("section_id");
		// requestWindowFeature has to run before setContentView, which happens inside
		// setupViewWithXML, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		appState = Utils.getAppConfig(this);
		new AsyncEventRegister(this,"sectionID",section_id).execute();

		setupViewWithXML();

		// Keep screen lit while this activity is active
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The spinner is added to the layout after the VideoView, so it is raised to stay drawn
		// above the video.
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressMessage.setText("Loading...");

		Uri lVideoIdUri = getIntent().getData();

		// Without a data URI, or without a scheme-specific part in it, the activity ends, and the
		// return keeps onCreate from touching the player.
		if (lVideoIdUri == null) {
			finish();
			return;
		}

		String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
		if (lVideoIdStr == null) {
			finish();
			return;
		}

		if (lVideoIdStr.startsWith("//"))
		{
			if (lVideoIdStr.length() > 2) lVideoIdStr = lVideoIdStr.substring(2);
			else finish();
		}
		// The whole intent URI, scheme included, is handed to the VideoView.
		mVideoView.setVideoURI(lVideoIdUri);

		mVideoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer pMp) {
				finish();
			}
		});

		MediaController lMediaController = new MediaController(this);
		mVideoView.setMediaController(lMediaController);
		// A timeout of 0 keeps the controller showing until it is hidden.
		lMediaController.show(0);

		// Preparation finishes after start() is called, so the spinner and the "Loading..."
		// caption stay visible until this callback runs.
		mVideoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer pMp) {
				mProgressBar.setVisibility(View.GONE);
				mProgressMessage.setVisibility(View.GONE);
			}
		});

		mVideoView.requestFocus();

		mVideoView.start();
	}
	private void setupViewWithXML()
	{
		// The layout must contain the myvideoview and video_rel_view ids, or the lookups below
		// return null.
		setContentView(R.layout.video_player_view);
		mVideoView = (VideoView) findViewById(R.id.myvideoview);
		RelativeLayout lRelLayout = (RelativeLayout) findViewById(R.id.video_rel_view);
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setEnabled(true);
		// The caption's BELOW rule refers to this id, so the two values must stay equal.
		mProgressBar.setId(4);
		RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lProgressBarLayoutParms);
		lRelLayout.addView(mProgressBar);
		mProgressMessage = new TextView(this);
		mProgressMessage.setId(5);
		RelativeLayout.LayoutParams lProgressMsgLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressMsgLayoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 4);
		mProgressMessage.setLayoutParams(lProgressMsgLayoutParms);
		mProgressMessage.setTextColor(Color.LTGRAY);
		mProgressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mProgressMessage.setText("...");
		lRelLayout.addView(mProgressMessage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping playback releases the player before the field is cleared.
		if (mVideoView != null)
			mVideoView.stopPlayback();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoView = null;
	}
	/**
	 * Any exception from setting the text, for example when called before the caption exists, is
	 * swallowed.
	 */
	public void updateProgress(String pProgressMsg) {
		try {
			mProgressMessage.setText(pProgressMsg);
		}
		catch (Exception e) {}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// The config retrieval runs before the timer is stopped, while the flag still reads as
		// set.
		if ( appState.wasInBackground )
			new AsyncConfRetrieve(this).execute();
		
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		appState.startActivityTransitionTimer();
	}	
}
