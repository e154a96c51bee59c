package org.developerworks.android;

import java.io.Serializable;

/**
 * One item of a feed (see DomFeedParser for the elements each field comes from). Kept in lists by
 * ObjectCache, so it is Serializable.
 *
 * Text fields every screen reads directly (title, description, link, guid, date, media, media
 * content/thumb, extras) are never null: a missing element gives "". The place fields (address,
 * lat, lng, distance) stay null when the item has no such element, because the screens test them
 * against null to tell a place from a plain item.
 */
public class Message implements Serializable {

	/**
	 * Kept fixed so lists cached by ObjectCache stay readable after rebuilding. Incompatible field
	 * changes still make old caches unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The "" defaults cover items that never call a setter for a field.
	 */
	private String title = "";
	private String description = "";
	private String link = "";
	private String guid = "";
	/** Publication or event date as "yyyy-MM-dd HH:mm:ss", local time. */
	private String date = "";
	/** URL of the item's media file (stream, audio file or video page). */
	private String media = "";
	/** URL of the item's full-size picture. */
	private String mediaContent = "";
	/** URL of the item's thumbnail picture. */
	private String mediaThumb = "";
	/**
	 * These have no default and no nonNull in their setters. Null is how the screens tell a plain
	 * item from a place.
	 */
	private String address;
	private String lat;
	private String lng;
	/** Distance from the user in km, as sent by the feed (for example "0.35"). */
	private String distance;
	/** Free-form flags of the item, for example "-showTime-" for events. */
	private String extras = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = nonNull(title);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = nonNull(description);
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = nonNull(link);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = nonNull(guid);
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = nonNull(date);
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = nonNull(media);
	}

	public String getMediaContent() {
		return mediaContent;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = nonNull(mediaContent);
	}

	public String getMediaThumb() {
		return mediaThumb;
	}

	public void setMediaThumb(String mediaThumb) {
		this.mediaThumb = nonNull(mediaThumb);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = nonNull(extras);
	}

	/**
	 * Turns a null from the parser into "", keeping the text fields non-null.
	 */
	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
