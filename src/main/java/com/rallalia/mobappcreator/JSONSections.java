/*
 * Holds one section's settings from the builder's config, with every value kept as raw text and no
 * parsing or checks, so each screen that opens the section converts what it needs. Most fields
 * matter only to some section types. A key missing from the section's JSON leaves its field null,
 * and Gson's String adapter turns JSON numbers and booleans into text such as "10" or "true". The
 * class does not implement Serializable, so ObjectCache cannot store it directly.
 */
package com.rallalia.mobappcreator;

/**
 * One section (module) of the app as the builder's config lists it; Gson fills the fields, whose
 * names follow the getters. getType() names the screen that ModuleLauncher opens.
 */
public class JSONSections {

	private String backgroundImage;
	/**
	 * Yes/no settings such as this one, hideItemDate and hideShare are strings, so callers compare
	 * text and must treat null as unset.
	 */
	private String hideViewAll;
	private String websiteZipFile;
	private String htmlData;
	private String url;
	private String billingURL;
	private String categoryBackground;
	private String categoryFooterHeight;
	private String categoryFooterImage;
	private String categoryHeader;
	private String categoryHeaderHeight;
	private String categoryStyle;
	private String disableOpenDetailsAutomatically;
	private String fixedColumnWidth;
	private String fixedRowHeight;
	private String footer;
	private String footerHeight;
	private String footerLink;
	private String header;
	private String headerHeight;
	private String headerLink;
	private String hideItemDate;
	private String hideShare;
	private String icon;
	/**
	 * By default Gson matches JSON keys to field names exactly as written, so this name,
	 * tweets_count and twitter_search keep their underscores and capitals; renaming a field
	 * without a SerializedName annotation stops it from being filled.
	 */
	private String MELI_catDeep;
	private String mailBody;
	private String mailSubject;
	private String mailTo;
	/**
	 * Counts and sizes such as maxRows and the header and footer heights are text as well and need
	 * parsing before use.
	 */
	private String maxRows;
	private String menuBtnBackground;
	private String name;
	private String navigationBarColor;
	private String phone;
	private String scalesPageToFit;
	/**
	 * Kept as text, so ids are compared with equals rather than as numbers.
	 */
	private String sectionID;
	private String smsText;
	private String smsTo;
	private String subtype;
	private String tableImage;
	private String tweets_count;
	private String twitter_search;
	private String type;
	private String urlExternalFeed;
	private String useURLFeed;
	private String waitingMessage;


	public String getBackgroundImage() {
		return backgroundImage;
	}

	public String getBillingURL() {
		return billingURL;
	}

	public String getCategoryBackground() {
		return categoryBackground;
	}

	public String getCategoryFooterHeight() {
		return categoryFooterHeight;
	}

	public String getCategoryFooterImage() {
		return categoryFooterImage;
	}

	public String getCategoryHeader() {
		return categoryHeader;
	}

	public String getCategoryHeaderHeight() {
		return categoryHeaderHeight;
	}

	public String getCategoryStyle() {
		return categoryStyle;
	}

	public String getDisableOpenDetailsAutomatically() {
		return disableOpenDetailsAutomatically;
	}

	public String getFixedColumnWidth() {
		return fixedColumnWidth;
	}

	public String getFixedRowHeight() {
		return fixedRowHeight;
	}

	public String getFooter() {
		return footer;
	}

	public String getFooterHeight() {
		return footerHeight;
	}

	public String getFooterLink() {
		return footerLink;
	}

	public String getHeader() {
		return header;
	}

	public String getHeaderHeight() {
		return headerHeight;
	}

	public String getHeaderLink() {
		return headerLink;
	}

	public String getHideItemDate() {
		return hideItemDate;
	}

	public String getHideShare() {
		return hideShare;
	}

	public String getIcon() {
		return icon;
	}

	public String getMELI_catDeep() {
		return MELI_catDeep;
	}

	public String getMailBody() {
		return mailBody;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public String getMailTo() {
		return mailTo;
	}

	public String getMaxRows() {
		return maxRows;
	}

	public String getMenuBtnBackground() {
		return menuBtnBackground;
	}

	public String getName() {
		return name;
	}

	public String getNavigationBarColor() {
		return navigationBarColor;
	}

	public String getPhone() {
		return phone;
	}

	public String getScalesPageToFit() {
		return scalesPageToFit;
	}

	public String getSectionID() {
		return sectionID;
	}

	public String getSmsText() {
		return smsText;
	}

	public String getSmsTo() {
		return smsTo;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getTableImage() {
		return tableImage;
	}

	public String getTweets_count() {
		return tweets_count;
	}

	public String getTwitter_search() {
		return twitter_search;
	}

	public String getType() {
		return type;
	}

	public String getUrlExternalFeed() {
		return urlExternalFeed;
	}

	public String getUseURLFeed() {
		return useURLFeed;
	}

	public String getWaitingMessage() {
		return waitingMessage;
	}

	public String getUrl() {
		return url;
	}

	public String getHtmlData() {
		return htmlData;
	}

	public String getWebsiteZipFile() {
		return websiteZipFile;
	}

	public String getHideViewAll() {
		return hideViewAll;
	}
}
