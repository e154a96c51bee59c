package com.rallalia.mobappcreator;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.developerworks.android.Message;

import java.util.List;

/**
 * The application: holds the loaded config, the display and device data, the section that the
 * mini player plays, and notices when the app went to the background (no screen resumed shortly
 * after another one paused).
 */
public class MainConfig extends Application {

	// how long a switch between two screens may take before it counts as leaving the app
	public static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	private WSResponse ws;
	private int displayWidth;
	private int displayHeight;
	private String deviceInfo;
	private String osVersion;
	private String user;
	private String hash;
	private double lat;
	private double lng;
	/**
	 * -1 means no section is in the mini player; screens only show the player when this is not -1.
	 */
	private int mpSection = -1;
	private List<Message> mpSongs;

	// the transition timer runs on the main looper's clock, the one the screens' life cycle runs on
	private final Handler activityTransitionHandler = new Handler(Looper.getMainLooper());
	/**
	 * This fires only when no screen resumed within 2000 ms of a pause, and that is what marks the
	 * app as having been in the background.
	 */
	private final Runnable activityTransitionTimeout = new Runnable() {
		public void run() {
			wasInBackground = true;
		}
	};
	public boolean wasInBackground;

	public WSResponse getWs() {
		return ws;
	}

	public void setWs(WSResponse ws) {
		this.ws = ws;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	/** A tall screen (more than 1.5 times as high as wide) gets the "2" backgrounds and images. */
	public boolean getIsBigScreen() {
		// The width check guards the division. For example, 1080x1920 (ratio 1.78) counts as big
		// and 768x1024 (ratio 1.33) does not.
		return displayWidth > 0 && (double) displayHeight / displayWidth > 1.5;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getUserUuid() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getMpSection() {
		return mpSection;
	}

	public void setMpSection(int mpSection) {
		this.mpSection = mpSection;
	}

	public List<Message> getMpSongs() {
		return mpSongs;
	}

	public void setMpSongs(List<Message> mpSongs) {
		this.mpSongs = mpSongs;
	}

	public void startActivityTransitionTimer() {
		// Removing the pending timeout first keeps at most one of them queued.
		activityTransitionHandler.removeCallbacks(activityTransitionTimeout);
		activityTransitionHandler.postDelayed(activityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		activityTransitionHandler.removeCallbacks(activityTransitionTimeout);
		// Callers must read wasInBackground before calling this, since it clears the flag.
		wasInBackground = false;
	}
}
