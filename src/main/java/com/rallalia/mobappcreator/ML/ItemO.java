package com.rallalia.mobappcreator.ML;

import java.io.Serializable;

/**
 * One shop item as the backend's getMLItems answer lists them (parsed with Gson by
 * ItemsViewController, kept by ObjectCache and read back by ProductViewer).
 * MLID is the item's MercadoLibre id (put into the section's billing URL), id the backend's own
 * id (for the getMLDescription page); thumbnail is "" when the item has no picture, pictures may
 * be missing (null).
 */
public class ItemO implements Serializable {
	/**
	 * Items are kept serialized, and a different serialVersionUID makes stored copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The field names are the JSON keys that Gson fills, which is why item_condition keeps its
	 * underscore. Every value stays the string the backend sent.
	 */
	private String id;
	private String MLID;
	private String title;
	private String price;
	private String quantity;
	private String installments;
	private String item_condition;
	private String thumbnail;
	private String[] pictures;

	// Gson builds items with this constructor, so an item sent without a thumbnail keeps "" (the
	// value the item list checks for "no thumbnail") instead of null.
	public ItemO() {
		this.thumbnail = "";
	}

	public String getId() {
		return id;
	}

	public String getMLID() {
		return MLID;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getInstallments() {
		return installments;
	}

	public String getItem_condition() {
		return item_condition;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String[] getPictures() {
		return pictures;
	}
}
