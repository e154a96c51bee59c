package com.rallalia.mobappcreator;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The home gallery of the main menu (JSONConfig "homeGallery"): a slideshow or a pager of images,
 * with a separate image set for big screens.
 */
public class JSONHomeGallery implements Serializable {

	private String style;
	private String transitionType;
	private String transitionTime;
	private String disableUserInteractive;
	private String androidImagePosition;
	/**
	 * These fields are ArrayList, not List, so their declared types stay Serializable along with
	 * the class. imagesiPhone5 is the big-screen set, and either list is null when the config
	 * omits it.
	 */
	private ArrayList<String> images;
	private ArrayList<String> imagesiPhone5;

	public String getStyle() {
		return style;
	}

	public String getTransitionType() {
		return transitionType;
	}

	public String getTransitionTime() {
		return transitionTime;
	}

	public String getDisableUserInteractive() {
		return disableUserInteractive;
	}

	public String getAndroidImagePosition() {
		return androidImagePosition;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public ArrayList<String> getImagesiPhone5() {
		return imagesiPhone5;
	}
}
