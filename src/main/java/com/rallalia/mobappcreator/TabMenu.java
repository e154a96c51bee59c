/*
 * Builds the tab bar from Utils.getMenuItems, one tab per entry tagged with its index, and selects
 * the current section. The tabs carry no content; choosing another one relaunches ModuleLauncher
 * with that index and finishes this screen. The constructor only stores references and setupViews
 * does all the work.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The tab bar of tab-menu apps (menu type "0"): one tab per section in the screen's TabHost, the
 * current section selected; choosing another tab opens that section in place of this screen.
 */
public class TabMenu {

	private Activity activity;
	private MainConfig appState;
	private TabHost tabHost;

	public TabMenu(Activity activity, MainConfig appState, TabHost tabHost) {
		this.activity = activity;
		this.appState = appState;
		this.tabHost = tabHost;
	}

	public void setupViews(final int section_pos) {
		// setup() must come before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();
		ArrayList<String[]> items = Utils.getMenuItems(appState);
		for (int i = 0; i < items.size(); i++) {
			// The tag is the menu index as text, which onTabChanged parses back into a section
			// position.
			TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(i));
			spec.setIndicator(createTabView(items.get(i), i));
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					// An empty view: the screen itself is the content, and the tab bar only
					// navigates.
					return new View(activity);
				}
			});
			tabHost.addTab(spec);
		}
		// Selected before the listener is set, so this first selection does not relaunch the
		// current section.
		tabHost.setCurrentTab(section_pos);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int pos = Integer.parseInt(tabId);
				if (pos == section_pos) {
					return;
				}
				Intent intent = new Intent(activity, ModuleLauncher.class);
				intent.putExtra("section_pos", pos);
				// CLEAR_TOP, no transition animation and finish() together replace this section's
				// screen instead of stacking a new one on it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				activity.finish();
			}
		});
	}

	/** A tab: the section's icon over its label, in the menu's font colour. */
	private View createTabView(String[] item, int position) {
		LinearLayout tab = new LinearLayout(activity);
		tab.setOrientation(LinearLayout.VERTICAL);
		tab.setGravity(Gravity.CENTER);
		tab.setBackgroundColor(Color.parseColor("#" + appState.getWs().getConfig().getNavigationBarColor()));

		// item[1] is the icon file; an empty one gives a label-only tab.
		if (!item[1].equals("")) {
			ImageView icon = new ImageView(activity);
			icon.setImageDrawable(Utils.loadDrawableFromFile(activity, appState, item[1]));
			tab.addView(icon);
		}
		TextView label = new TextView(activity);
		label.setText(item[0]);
		label.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()));
		label.setGravity(Gravity.CENTER);
		tab.addView(label);
		return tab;
	}
}
