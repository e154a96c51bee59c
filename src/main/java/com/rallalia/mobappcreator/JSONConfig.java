/*
 * Holds the builder's app-wide look settings and identity values as raw text; nothing here parses
 * or checks them, so each reader converts the strings itself. Gson's String adapter also takes
 * JSON numbers and booleans as text, so a value such as 0.8 or true arrives as "0.8" or "true",
 * and a key the JSON lacks leaves its field null. The class does not implement Serializable, so
 * ObjectCache cannot store it even though the nested JSONHomeGallery is serializable.
 */
package com.rallalia.mobappcreator;

/**
 * The app-wide settings of the builder's config (WSResponse "config"); Gson fills the fields,
 * whose names follow the getters.
 */
public class JSONConfig {

	private String appID;
	private String background;
	private String background2;
	private String backgroundColor;
	/**
	 * Colours are hex digits without '#'. LinkArrayAdapter puts '#' and two alpha digits in front
	 * of borderColor and the row colours, so those must be exactly six digits (RRGGBB), or
	 * Color.parseColor throws IllegalArgumentException.
	 */
	private String borderColor;
	/**
	 * A fraction from 0 to 1, read with Float.valueOf and scaled by 255: "0.5" gives 127, which is
	 * written as alpha "7f" in front of borderColor.
	 */
	private String borderOpacity;
	private String dateFont;
	/**
	 * Font names are file names without the extension: LinkArrayAdapter loads
	 * assets/fonts/NAME.ttf and uses the system font when that file is not there or the name is
	 * null.
	 */
	private String descriptionFont;
	private String descriptionFontColor;
	/**
	 * Read as a float in sp; a null or non-numeric value makes LinkArrayAdapter's constructor
	 * throw.
	 */
	private String descriptionFontSize;
	private String icon;
	private String imageRender;
	private String linkFontColor;
	private String menuBackground;
	private String menuBackground2;
	private String menuFont;
	private String menuFontColor;
	private String menuFontSize;
	private String menuFooterImage;
	private String menuHeaderImage;
	private String menuHeaderImagePositionX;
	private String menuHeaderImagePositionY;
	private String menuHeaderLink;
	private String menuLabelsAlign;
	private String menuPositionX;
	private String menuPositionY;
	private String menuRowAnimated;
	private String menuRowBorderColor;
	private String menuRowBorderOpacity;
	private String menuRowEvenColor;
	private String menuRowHeight;
	private String menuRowOddColor;
	private String menuRowOpacity;
	private String menuRowWidth;
	private String menuType;
	private String navigationBarColor;
	private String overlayBackground;
	private String overlayText;
	private String rowEvenColor;
	private String rowOddColor;
	/**
	 * Uses the same 0 to 1 scale as borderOpacity and applies to both rowOddColor and
	 * rowEvenColor.
	 */
	private String rowOpacity;
	/**
	 * Flags come as text too, so a check compares strings rather than reading a boolean.
	 */
	private String showMenuIcon;
	private String showMenuLabel;
	private String titleFont;
	private String titleFontColor;
	private String titleFontSize;
	private String token;
	private String userID;
	/**
	 * The only field that is not a string; it is null when the config carries no gallery.
	 */
	private JSONHomeGallery homeGallery;

	public String getAppID() {
		return appID;
	}

	public String getBackground() {
		return background;
	}

	public String getBackground2() {
		return background2;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public String getBorderOpacity() {
		return borderOpacity;
	}

	public String getDateFont() {
		return dateFont;
	}

	public String getDescriptionFont() {
		return descriptionFont;
	}

	public String getDescriptionFontColor() {
		return descriptionFontColor;
	}

	public String getDescriptionFontSize() {
		return descriptionFontSize;
	}

	public String getIcon() {
		return icon;
	}

	public String getImageRender() {
		return imageRender;
	}

	public String getLinkFontColor() {
		return linkFontColor;
	}

	public String getMenuBackground() {
		return menuBackground;
	}

	public String getMenuBackground2() {
		return menuBackground2;
	}

	public String getMenuFont() {
		return menuFont;
	}

	public String getMenuFontColor() {
		return menuFontColor;
	}

	public String getMenuFontSize() {
		return menuFontSize;
	}

	public String getMenuFooterImage() {
		return menuFooterImage;
	}

	public String getMenuHeaderImage() {
		return menuHeaderImage;
	}

	public String getMenuHeaderImagePositionX() {
		return menuHeaderImagePositionX;
	}

	public String getMenuHeaderImagePositionY() {
		return menuHeaderImagePositionY;
	}

	public String getMenuHeaderLink() {
		return menuHeaderLink;
	}

	public String getMenuLabelsAlign() {
		return menuLabelsAlign;
	}

	public String getMenuPositionX() {
		return menuPositionX;
	}

	public String getMenuPositionY() {
		return menuPositionY;
	}

	public String getMenuRowAnimated() {
		return menuRowAnimated;
	}

	public String getMenuRowBorderColor() {
		return menuRowBorderColor;
	}

	public String getMenuRowBorderOpacity() {
		return menuRowBorderOpacity;
	}

	public String getMenuRowEvenColor() {
		return menuRowEvenColor;
	}

	public String getMenuRowHeight() {
		return menuRowHeight;
	}

	public String getMenuRowOddColor() {
		return menuRowOddColor;
	}

	public String getMenuRowOpacity() {
		return menuRowOpacity;
	}

	public String getMenuRowWidth() {
		return menuRowWidth;
	}

	public String getMenuType() {
		return menuType;
	}

	public String getNavigationBarColor() {
		return navigationBarColor;
	}

	public String getOverlayBackground() {
		return overlayBackground;
	}

	public String getOverlayText() {
		return overlayText;
	}

	public String getRowEvenColor() {
		return rowEvenColor;
	}

	public String getRowOddColor() {
		return rowOddColor;
	}

	public String getRowOpacity() {
		return rowOpacity;
	}

	public String getShowMenuIcon() {
		return showMenuIcon;
	}

	public String getShowMenuLabel() {
		return showMenuLabel;
	}

	public String getTitleFont() {
		return titleFont;
	}

	public String getTitleFontColor() {
		return titleFontColor;
	}

	public String getTitleFontSize() {
		return titleFontSize;
	}

	public String getToken() {
		return token;
	}

	public String getUserID() {
		return userID;
	}

	public JSONHomeGallery getHomeGallery() {
		return homeGallery;
	}
}
