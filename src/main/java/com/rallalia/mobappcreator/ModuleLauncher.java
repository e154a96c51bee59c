package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rallalia.mobappcreator.Coverflow.CoverflowActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.GraphCalendar.GraphCalendarView;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;
import com.rallalia.mobappcreator.VideoPlayer.VideoPlayerActivity;

/**
 * Turns a section (and, inside a section, a category) into its screen: reads section_pos and the
 * category extras, starts the screen of the section's type with the extras that screen reads, and
 * finishes. An "empty_space" section opens nothing.
 */
public class ModuleLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainConfig appState = Utils.getAppConfig(this);
		Bundle b = getIntent().getExtras();
		// A missing section_pos reads as 0, which is the first section.
		int section_pos = b.getInt("section_pos");
		JSONSections section = appState.getWs().getSections().get(section_pos);

		Intent i = getModuleIntent(this, section, b);
		if (i != null) {
			// section_pos and section_id are added to every screen's intent, after the
			// type-specific extras.
			i.putExtra("section_pos", section_pos);
			i.putExtra("section_id", section.getSectionID());
			startActivity(i);
		}
		// The launcher always finishes, so Back skips it even when nothing was started.
		finish();
	}

	/** The screen for the section's type and subtype, with the extras that screen reads. */
	static Intent getModuleIntent(Context c, JSONSections section, Bundle b) {
		String type = section.getType();
		String cat_id = b.getString("cat_id");
		Intent i = null;

		// Every type has its own branch; an unknown type leaves i null and opens nothing.
		if (type.equals("TableVC")) {
			i = new Intent(c, TableViewController.class);
		} else if (type.equals("CategoryVC")) {
			// a category without subcategories (or "View all") lists the section's items
			if (cat_id != null && !"1".equals(b.getString("has_more_cats"))) {
				i = new Intent(c, TableViewController.class);
			} else if ("coverflow".equals(section.getCategoryStyle())) {
				i = new Intent(c, CoverflowActivity.class);
			} else {
				i = new Intent(c, CategoryViewController.class);
			}
		} else if (type.equals("WebVC")) {
			i = new Intent(c, WebViewController.class);
			// A section URL takes precedence over inline HTML.
			if (section.getUrl() != null && !section.getUrl().equals("")) {
				i.putExtra("html_url", section.getUrl());
			} else {
				i.putExtra("html_data", section.getHtmlData());
			}
		} else if (type.equals("PluginVC")) {
			// the zip was unpacked at download time by Utils.downloadAppFiles
			i = new Intent(c, WebViewController.class);
			// The path is the section's own folder under the app's private "mobappcreator_store"
			// dir.
			i.putExtra("html_url", "file://" + c.getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/"
					+ section.getSectionID() + "_pluginvc/index.html");
		} else if (type.equals("VideoVC")) {
			i = new Intent(c, VideoPlayerActivity.class);
			i.setData(Uri.parse(section.getUrl()));
		} else if (type.equals("RadioVC")) {
			i = new Intent(c, TabRadioPlayerActivity.class);
		} else if (type.equals("PlaylistVC")) {
			i = new Intent(c, PlaylistActivity.class);
		} else if (type.equals("LinksVC")) {
			i = new Intent(c, LinksModule.class);
		} else if (type.equals("ClickToVC")) {
			i = new Intent(c, ClickToController.class);
			i.putExtra("subtype", section.getSubtype());
		} else if (type.equals("PhotoVC")) {
			i = new Intent(c, PhotoViewController.class);
		} else if (type.equals("EventVC")) {
			i = new Intent(c, EventViewController.class);
		} else if (type.equals("TwitterVC")) {
			i = new Intent(c, TwitterVC.class);
			i.putExtra("twitter_query", section.getTwitter_search());
		} else if (type.equals("ShareVC")) {
			i = new Intent(c, ShareViewController.class);
		} else if (type.equals("MLVC")) {
			// each category level below the section's depth comes back here one level deeper
			i = new Intent(c, CatsViewController.class);
			if (b.containsKey("cat_level")) {
				// cat_level is raised only when the caller passed one; the first level starts
				// without it.
				i.putExtra("cat_level", b.getInt("cat_level") + 1);
			}
		} else if (type.equals("GraphCalendarVC")) {
			i = new Intent(c, GraphCalendarView.class);
		}

		if (i != null) {
			// Screens always get a cat_id, which is "" when there is no category.
			i.putExtra("cat_id", cat_id == null ? "" : cat_id);
			i.putExtra("title", b.getString("title"));
		}
		return i;
	}
}
