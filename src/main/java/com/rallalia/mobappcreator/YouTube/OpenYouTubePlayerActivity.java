/*
 * Flow runs in order: onCreate reads the id from the intent data, VideoInfoTask fetches the info
 * off the main thread, parseForm turns the body into a map, and onPostExecute either passes the
 * url and title to playStream or ends through failWith. Every failure path, from onCreate, the
 * task or a playback error, goes through failWith, which shows a toast and finishes. onDestroy
 * cancels a pending request and stops playback. onResume and onPause share the app config's
 * transition timer with the rest of the app.
 */
package com.rallalia.mobappcreator.YouTube;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a YouTube video full screen. It is opened with the data "ytv://VIDEO_ID"; the video info
 * (get_video_info, a form-encoded "status=ok&title=..&url=.." or "status=fail&reason=..") gives
 * the playable stream, which is shown in a VideoView with a spinner until it is prepared. The
 * activity closes at the end of the video, or with a message when there is nothing to play.
 */
public class OpenYouTubePlayerActivity extends Activity {

	/**
	 * The video id is URL-encoded and appended straight after this text, so it must end with the
	 * query parameter's "=".
	 */
	private static final String VIDEO_INFO_URL = "https://www.youtube.com/get_video_info?video_id=";

	protected VideoView mVideoView;
	protected ProgressBar mProgressBar;
	protected TextView mProgressMessage;
	/**
	 * Read in onCreate before any early exit, because onResume and onPause use it unconditionally.
	 */
	private MainConfig appState;
	/**
	 * Kept so onDestroy can cancel the request; stays null when no video id was found.
	 */
	private VideoInfoTask mTask;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// window features must be requested before the content is set
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Fetched before the early return below, so the config is set on every path through
		// onCreate.
		appState = Utils.getAppConfig(this);

		setContentView(R.layout.youtube_player);
		mVideoView = (VideoView) findViewById(R.id.youtube_video_view);
		mProgressBar = (ProgressBar) findViewById(R.id.youtube_progress);
		mProgressMessage = (TextView) findViewById(R.id.youtube_progress_message);

		// Keep screen lit while this activity is active
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// bringToFront raises the spinner and the message above their siblings in the layout, so
		// the video surface does not hide them while loading.
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressMessage.bringToFront();
		mProgressMessage.setText(R.string.youtube_loading);

		// getData() is null when the activity is started without data; getVideoId turns that, and
		// any blank id, into null, which ends the screen here with a toast.
		String lVideoId = getVideoId(getIntent().getData());
		if (lVideoId == null) {
			failWith(getString(R.string.youtube_no_video));
			return;
		}

		// The task starts only once there is an id; its result comes back in onPostExecute on the
		// main thread.
		mTask = new VideoInfoTask();
		mTask.execute(lVideoId);
	}

	/** The id of "ytv://VIDEO_ID", or null when the data holds none. */
	private String getVideoId(Uri pUri) {
		if (pUri == null)
			return null;
		String lVideoIdStr = pUri.getEncodedSchemeSpecificPart();
		if (lVideoIdStr == null)
			return null;
		if (lVideoIdStr.startsWith("//"))
			lVideoIdStr = lVideoIdStr.substring(2);
		lVideoIdStr = Uri.decode(lVideoIdStr).trim();
		if (lVideoIdStr.length() == 0)
			return null;
		return lVideoIdStr;
	}

	/** Plays the stream and closes the activity at its end. */
	private void playStream(String pTitle, Uri pStreamUri) {
		// A missing or empty title leaves the loading text in place.
		if (pTitle != null && pTitle.length() > 0)
			mProgressMessage.setText(pTitle);

		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer pMp) {
				finish();
			}
		});

		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer pMp) {
				// the video is ready: the spinner and the message go away
				mProgressBar.setVisibility(View.GONE);
				mProgressMessage.setVisibility(View.GONE);
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer pMp, int pWhat, int pExtra) {
				failWith(getString(R.string.youtube_error));
				// Returning true marks the error as handled, so VideoView shows no dialog of its
				// own and the completion listener is not called as well.
				return true;
			}
		});

		MediaController lMediaController = new MediaController(this);
		mVideoView.setMediaController(lMediaController);

		// The listeners are set before setVideoURI, so even a fast prepare or error reaches them;
		// start() may run before preparation because VideoView begins playback once prepared.
		mVideoView.setVideoURI(pStreamUri);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	private void failWith(String pMessage) {
		Toast.makeText(this, pMessage, Toast.LENGTH_LONG).show();
		finish();
	}

	/** Splits an application/x-www-form-urlencoded body into its decoded fields. */
	private static Map<String, String> parseForm(String pBody) throws UnsupportedEncodingException {
		Map<String, String> lFields = new HashMap<String, String>();
		// Pairs are split on "&" after trimming, and an empty piece such as the middle of
		// "a=1&&b=2" is skipped. A repeated name keeps its last value because put replaces the
		// earlier one.
		for (String lPair : pBody.trim().split("&")) {
			if (lPair.length() == 0)
				continue;
			int lEq = lPair.indexOf('=');
			// Only the first "=" splits, so "k=a=b" gives name "k" and value "a=b". A piece
			// without "=" becomes a name with value "". Both sides are URL-decoded, so
			// "title=My+Clip" gives "My Clip".
			String lName = lEq < 0 ? lPair : lPair.substring(0, lEq);
			String lValue = lEq < 0 ? "" : lPair.substring(lEq + 1);
			lFields.put(URLDecoder.decode(lName, "UTF-8"), URLDecoder.decode(lValue, "UTF-8"));
		}
		return lFields;
	}

	/** Asks for the video info off the main thread; the result is null when the request failed. */
	private class VideoInfoTask extends AsyncTask<String, Void, Map<String, String>> {

		@Override
		protected Map<String, String> doInBackground(String... pIds) {
			HttpURLConnection lConnection = null;
			try {
				// Only the first id is used. Encoding and URL errors are IOExceptions, so they
				// also end in a null result.
				URL lUrl = new URL(VIDEO_INFO_URL + URLEncoder.encode(pIds[0], "UTF-8"));
				lConnection = (HttpURLConnection) lUrl.openConnection();
				// A stalled connect or read ends after 15 s as a SocketTimeoutException, which the
				// catch below turns into null.
				lConnection.setConnectTimeout(15000);
				lConnection.setReadTimeout(15000);
				// Any status other than 200 yields null; the finally block still disconnects on
				// this early return.
				if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				InputStream lIn = lConnection.getInputStream();
				ByteArrayOutputStream lOut = new ByteArrayOutputStream();
				byte[] lBuffer = new byte[1024];
				int lCount;
				// Copies the whole body in 1 KB chunks until read returns -1 at the end of the
				// stream.
				while ((lCount = lIn.read(lBuffer)) != -1)
					lOut.write(lBuffer, 0, lCount);
				lIn.close();
				return parseForm(lOut.toString("UTF-8"));
			}
			catch (IOException e) {
				return null;
			}
			finally {
				if (lConnection != null)
					lConnection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Map<String, String> pInfo) {
			// The user may have left while the request ran; a finishing activity is left alone.
			if (isFinishing())
				return;
			if (pInfo == null) {
				failWith(getString(R.string.youtube_error));
				return;
			}
			// A status other than "ok", including a missing one, fails. The server's reason is put
			// in the message when one is given, and the generic error is used otherwise.
			if (!"ok".equals(pInfo.get("status"))) {
				String lReason = pInfo.get("reason");
				if (lReason == null || lReason.length() == 0)
					failWith(getString(R.string.youtube_error));
				else
					failWith(getString(R.string.youtube_unavailable, lReason));
				return;
			}
			// Even with status "ok", a missing or empty url means there is nothing to play.
			String lStream = pInfo.get("url");
			if (lStream == null || lStream.length() == 0) {
				failWith(getString(R.string.youtube_error));
				return;
			}
			playStream(pInfo.get("title"), Uri.parse(lStream));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a request still running; a cancelled AsyncTask does not call
		// onPostExecute, so the closed screen is not touched.
		if (mTask != null)
			mTask.cancel(true);
		if (mVideoView != null)
			mVideoView.stopPlayback();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();

		// Paired with startActivityTransitionTimer in onPause. The wasInBackground check above
		// runs before this stop, so it sees the state left by the previous pause.
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		appState.startActivityTransitionTimer();
	}
}
