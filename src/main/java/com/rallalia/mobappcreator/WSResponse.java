package com.rallalia.mobappcreator;

import java.util.ArrayList;

/**
 * The builder backend's answer to the config call: the app's settings and its sections. A login
 * section (type "LoginVC") is not a menu entry: setSections keeps it apart, so that the indexes
 * of getSections() are the menu positions.
 */
public class WSResponse {

	private static final String LOGIN_TYPE = "LoginVC";

	private JSONConfig config;
	private ArrayList<JSONSections> sections;
	private JSONSections loginVCSection;

	public JSONConfig getConfig() {
		return config;
	}

	public ArrayList<JSONSections> getSections() {
		return sections;
	}

	/**
	 * Rebuilds the list from scratch. If several sections have type LoginVC, the last one becomes
	 * the login section and none of them stays in the list.
	 */
	public void setSections(ArrayList<JSONSections> sections) {
		this.sections = new ArrayList<JSONSections>();
		for (JSONSections section : sections) {
			if (LOGIN_TYPE.equals(section.getType())) {
				loginVCSection = section;
			} else {
				this.sections.add(section);
			}
		}
	}

	/**
	 * Returns a new list on every call. Login sections are left out even when the list was not
	 * filled through setSections.
	 */
	public ArrayList<JSONSections> getFilteredSections() {
		ArrayList<JSONSections> filtered = new ArrayList<JSONSections>();
		for (JSONSections section : sections) {
			if (!LOGIN_TYPE.equals(section.getType())) {
				filtered.add(section);
			}
		}
		return filtered;
	}

	/**
	 * Runs the split again on the stored list when no login section is known yet, so a list put in
	 * the field directly is also checked.
	 */
	public boolean hasLoginModule() {
		if (loginVCSection == null) {
			setSections(sections);
		}
		return loginVCSection != null;
	}

	public JSONSections getLoginVCSection() {
		return loginVCSection;
	}
}
