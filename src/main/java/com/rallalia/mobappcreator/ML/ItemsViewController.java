/*
 * Shows one section's items as a pull-to-refresh list, fetched from a web service and cached on
 * the device per section, category and search. onCreate reads the section, category and search
 * from the intent, styles the window and action bar from the app config, and builds the request
 * parameters. It picks a tab or plain layout by menu type, wires the header and footer images,
 * then starts LoadViewTask. LoadViewTask reads the cached array or fetches it, builds the rows and
 * adapter, and wires taps to ProductViewer and pull-to-refresh to GetDataTask. GetDataTask
 * refetches with the current params and refills the same rows; search submits reuse it.
 */
package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TVCArrayAdapter;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemsViewController extends SherlockListActivity implements
		SearchView.OnQueryTextListener, ISideNavigationCallback {
	/**
	 * One String[] per item in items order: title, price, image URL, an empty string, then the
	 * image URL again; mAdapter displays this list.
	 */
	private ArrayList<String[]> titles;
	private String cat_id;
	/**
	 * Index into appState.getWs().getSections(); it drives styling, is part of the cache key and
	 * is passed on each tap.
	 */
	private int section_pos;
	private TVCArrayAdapter mAdapter;
	private ProgressDialog progressDialog;
	private String progress_text;
	/**
	 * Rows in titles follow this array index for index, so a tapped row's index is also the item's
	 * index here.
	 */
	private ItemO[] items;
	private MainConfig appState;
	private ObjectCache oc;
	private WebService webService;
	/**
	 * fromSearch marks the next GetDataTask run as a search (dialog, then params cleanup);
	 * searching makes onQueryTextSubmit ignore submits while that run is going.
	 */
	private boolean fromSearch, searching;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The search the shown items belong to; "" when there is none, so it can always be hashed into
	 * the cache key.
	 */
	private String searchStr;
	/**
	 * Shared by both tasks for every request; a search adds "searchString" here and GetDataTask
	 * removes it once the search finishes.
	 */
	private Map<String, String> params;
	private FlyMediaPlayerView flmp;
	private Drawable iconDraw, backgroundDraw;
	private SideNavigationView sideNavigationView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		searchStr = b.getString("search_str");
		appState = Utils.getAppConfig(this);
		fromSearch = false;
		searching = false;
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig()
						.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
				+ appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		String title = appState.getWs().getSections().get(section_pos)
				.getName();
		// An empty section colour makes this just "#", which picks the config colour instead; e.g.
		// section "" and config "FF0000" gives "#FF0000".
		String navBarColor = "#"
				+ appState.getWs().getSections().get(section_pos)
						.getNavigationBarColor();
		if (navBarColor.equals("#"))
			navBarColor = "#"
					+ appState.getWs().getConfig().getNavigationBarColor();

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		oc = new ObjectCache();

		new AsyncEventRegister(this, "sectionID", section_id).execute();

		webService = new WebService(
				"https://service.example/api/v3/");
		params = new HashMap<String, String>();
		params.put("secID", section_id);
		// MLID is only sent when a category was passed; the cache key still carries cat_id, as
		// "cat_null" when absent.
		if (cat_id != null)
			params.put("MLID", cat_id);

		// A search passed in the intent stays in params, so pull-to-refresh keeps sending it until
		// a search from the bar finishes and removes the key.
		if (searchStr != null)
			params.put("searchString", searchStr); // for search
		else
			searchStr = "";
		params.put("lat", String.valueOf(appState.getLat()));
		params.put("lon", String.valueOf(appState.getLng()));
		params.put("m", "getMLItems");
		params.put("token", appState.getWs().getConfig().getToken());
		params.put("user", appState.getUserUuid());
		params.put("hash", appState.getHash());

		progress_text = appState.getWs().getSections().get(section_pos)
				.getWaitingMessage();

		// Menu type "0" uses the tab layout; all other types use the plain layout, and only type
		// "4" sets sideNavigationView, which back and home handling check before using it.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.tvc_header_footer_tab);

			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.tvc_header_footer);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(
						getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);

				sideNavigationView = (SideNavigationView) this
						.findViewById(R.id.side_navigation_view);
				sideNavigationView
						.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(
						appState,
						Integer.parseInt(appState.getWs().getConfig()
								.getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig()
						.getMenuFont(),
						Color.parseColor("#"
								+ appState.getWs().getConfig()
										.getMenuFontColor()), (int) (Float
								.valueOf(appState.getWs().getConfig()
										.getMenuFontSize()) * 1));

				sideNavigationView.setMenuClickCallback(this);
			}
		}
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		// View.setBackground exists from API 16; older devices take the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16)
			main_view.setBackground(backgroundDraw);
		else
			main_view.setBackgroundDrawable(backgroundDraw);

		// start/show minified player
		showFlyPlayer();

		// handle header/footer image if set
		Resources r = getResources();

		// Header height is configured in dp and converted to pixels; e.g. "50" on a density-2.0
		// screen gives 100 px.
		if (appState.getWs().getSections().get(section_pos).getHeader() != null
				&& !appState.getWs().getSections().get(section_pos).getHeader()
						.equals("")) {
			ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			headerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							Float.parseFloat(appState.getWs().getSections()
									.get(section_pos).getHeaderHeight()),
							r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(
					headerImage,
					Utils.makeImageURL(appState, appState.getWs().getSections()
							.get(section_pos).getHeader(), 1, section_pos),
					R.drawable.pixel);

			// handle header link if set
			if (appState.getWs().getSections().get(section_pos)
					.getHeaderLink() != null
					&& !appState.getWs().getSections().get(section_pos)
							.getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appState.getWs().getSections().get(section_pos)
								.getHeaderLink().startsWith("youtube:")) {
							String[] separated = appState.getWs()
									.getSections().get(section_pos)
									.getHeaderLink().split(":");
							String url = "ytv://" + separated[1];

							Intent lVideoIntent = new Intent(null, Uri
									.parse(url), ItemsViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else {
							Intent i = new Intent(ItemsViewController.this,
									WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs()
									.getSections().get(section_pos)
									.getHeaderLink());
							i.putExtras(bundle);

							startActivity(i);
						}
					}
				});
			}

		}

		// Footer handling mirrors the header: dp height, image URL, and the same
		// youtube-or-browser link rule.
		if (appState.getWs().getSections().get(section_pos).getFooter() != null
				&& !appState.getWs().getSections().get(section_pos).getFooter()
						.equals("")) {
			ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							Float.parseFloat(appState.getWs().getSections()
									.get(section_pos).getFooterHeight()),
							r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(
					footerImage,
					Utils.makeImageURL(appState, appState.getWs().getSections()
							.get(section_pos).getFooter(), 1, section_pos),
					R.drawable.pixel);

			// handle footer link if set
			if (appState.getWs().getSections().get(section_pos)
					.getFooterLink() != null
					&& !appState.getWs().getSections().get(section_pos)
							.getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appState.getWs().getSections().get(section_pos)
								.getFooterLink().startsWith("youtube:")) {
							String[] separated = appState.getWs()
									.getSections().get(section_pos)
									.getFooterLink().split(":");
							String url = "ytv://" + separated[1];

							Intent lVideoIntent = new Intent(null, Uri
									.parse(url), ItemsViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else {
							Intent i = new Intent(ItemsViewController.this,
									WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs()
									.getSections().get(section_pos)
									.getFooterLink());
							i.putExtras(bundle);

							startActivity(i);
						}
					}
				});
			}

		}

		// Started last, after setContentView, because its onPostExecute looks up the list view in
		// this layout.
		new LoadViewTask().execute();
	}

	// Reloads the items from the web service and refreshes the list
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null when the response parses to nothing, which makes onPostExecute rebuild the
		 * rows from the current items.
		 */
		private ItemO[] new_items;
		// the search this request sends: its results are cached under it, and taps read them there
		private String sent;

		@Override
		protected void onPreExecute() {
			// Captured on the UI thread before the request; "" when params has no search, so the
			// cache key and searchStr never get null.
			sent = ItemsViewController.this.params.get("searchString");
			if (sent == null)
				sent = "";
			// Only searches show a dialog, and it can be cancelled; a pull-to-refresh relies on
			// the list's own refresh indicator.
			if (fromSearch) {
				searching = true;
				progressDialog = new ProgressDialog(ItemsViewController.this);
				progressDialog.setMessage(progress_text);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String response = webService.webGet("", ItemsViewController.this.params);
			// A failed response (null) keeps the items shown and cached; onPostExecute takes the
			// new ones on the UI thread, where taps read them.
			new_items = new Gson().fromJson(response, ItemO[].class);
			if (new_items != null) {
				try {
					// The cache key joins the md5 of the search, the section position and cat_id,
					// e.g. "id_<md5>_section_2_cat_null" when no category was passed. A search
					// started from the bar is written under its own key, not under the listing's.
					oc.writeObject(getApplicationContext(),
							"id_" + Utils.md5(sent) + "_section_" + section_pos + "_cat_" + cat_id, new_items);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removing searchString means a later pull-to-refresh requests the plain listing, even
			// when a search came in through the intent; clearing searching lets the next submit
			// through.
			if (fromSearch) {
				progressDialog.dismiss();
				fromSearch = false;
				ItemsViewController.this.params.remove("searchString");
				searching = false;
			}

			if (new_items != null) {
				items = new_items;
				// searchStr only changes with new items, so taps pass the search that produced the
				// rows on screen.
				searchStr = sent;
			}
			// The same list mAdapter holds is cleared and refilled, so notifyDataSetChanged is
			// enough to show the new rows.
			titles.clear();
			for (ItemO msg : items) {
				String imgurl = msg.getThumbnail();
				// An item without a thumbnail shows the app icon, asked for at width 120 scaled by
				// getRelativeWidth.
				if (imgurl.equals(""))
					imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1,
							Utils.getRelativeWidth(appState, 120, 1));
				String[] x = { msg.getTitle(), msg.getPrice(), imgurl, "",
						imgurl };
				titles.add(x);
			}
			// Call onRefreshComplete when the list has been refreshed.

			mAdapter.notifyDataSetChanged();
			// Ends the pull indicator; it runs after searches too, where it has no visible effect.
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * First load of the screen, behind a dialog that back cannot cancel.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		// Before running code in separate thread
		@Override
		protected void onPreExecute() {
			// Create a new progress dialog
			progressDialog = new ProgressDialog(ItemsViewController.this);
			progressDialog.setMessage(progress_text);
			// This dialog can't be canceled by pressing the back key
			progressDialog.setCancelable(false);
			// This dialog isn't indeterminate
			progressDialog.setIndeterminate(false);
			// Display the progress dialog
			progressDialog.show();
		}

		// Loads the items from the cache, or from the web service if not cached
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				try {
					// Same key formula as GetDataTask uses with sent; a cache hit means no request
					// here, so only pull-to-refresh or a search fetches fresh data. Read failures
					// are only printed and leave items null, which falls through to the fetch.
					items = (ItemO[]) oc.readObject(getApplicationContext(),
							"id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (items == null) {
					String response = webService.webGet("",
							ItemsViewController.this.params);

					// A response that parses to nothing leaves items null; onPostExecute turns
					// that into an empty array.
					items = new Gson().fromJson(response, ItemO[].class);

					try {
						oc.writeObject(getApplicationContext(),
								"id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id, items);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		// Back in the UI thread -- update our UI elements based on the data in
		// response
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground. items is null here if the service
			// response parsed to nothing, which is shown as an empty array: only the toast and an
			// empty list.
			if (items == null)
				items = new ItemO[0];
			if (items.length <= 0) {
				Toast.makeText(
						ItemsViewController.this,
						R.string.no_items_found,
						Toast.LENGTH_LONG).show();
			}

			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

			mPullRefreshListView.getRefreshableView()
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							// The refreshable ListView counts its pull header as position 0, so
							// the first item arrives as position 1 and maps to index 0.
							int msg_pos = position - 1;
							Bundle b = new Bundle();
							b.putInt("section_pos", section_pos);
							b.putInt("msg_pos", msg_pos);
							b.putString("cat_id", cat_id);
							b.putString("search_str", searchStr);
							Intent i = new Intent(ItemsViewController.this,
									ProductViewer.class);
							i.putExtras(b);
							startActivity(i);
						}
					});

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							// Do work to refresh the list here.
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							mPullRefreshListView.setLastUpdatedLabel(label);

							// fromSearch is false here, so GetDataTask shows no dialog and keeps
							// whatever searchString params holds.
							new GetDataTask().execute();
						}
					});

			ListView actualListView = mPullRefreshListView
					.getRefreshableView();
			// A null divider draws no separator lines between rows.
			actualListView.setDivider(null);

			// Created only here, along with mAdapter and mPullRefreshListView; GetDataTask uses
			// all three, so it can only run after this method.
			titles = new ArrayList<String[]>();
			for (ItemO msg : items) {
				String imgurl = msg.getThumbnail();
				String[] x;
				// Both branches build the same row layout; they differ only in where the image URL
				// comes from.
				if (imgurl.equals("")) {
					imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1,
							Utils.getRelativeWidth(appState, 120, 1));
					x = new String[] { msg.getTitle(), msg.getPrice(), imgurl,
							"", imgurl };
				} else {
					x = new String[] { msg.getTitle(), msg.getPrice(), imgurl,
							"", imgurl };
				}
				titles.add(x);

			}

			mAdapter = new TVCArrayAdapter(
					ItemsViewController.this, titles, section_pos);
			actualListView.setAdapter(mAdapter);
			actualListView.setScrollingCacheEnabled(false);

			// Closes the dialog opened in onPreExecute only after the adapter is set.
			progressDialog.dismiss();
		}
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A "RadioVC" section plays in this screen's fly player; any other section is launched
		// through ModuleLauncher with CLEAR_TOP and no animation, and this screen finishes.
		if (appState.getWs().getSections().get(itemId).getType()
				.equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * The player view is looked up once and reused; forcing play at curSong and toggling starts
	 * playback from that song index.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);

		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();

	}

	public void showFlyPlayer() {
		// -1 means no player section is set; the minified player is only created and shown the
		// first time, while flmp is still null.
		if (appState.getMpSection() != -1) {
			// show minified player
			if (flmp == null) {
				flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
				flmp.initPlayer();
				flmp.showMinifiedPlayer();
			}
		}
	}

	public void onBackPressed() {
		// With the side menu (type "4") open, back only hides it; otherwise the screen closes as
		// usual.
		if (appState.getWs().getConfig().getMenuType().equals("4")
				&& sideNavigationView.isShown())
			sideNavigationView.hideMenu();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the side menu for type "4", otherwise it acts as back; every item is
		// reported as handled.
		if (item.getItemId() == android.R.id.home) {
			if (appState.getWs().getConfig().getMenuType().equals("4"))
				sideNavigationView.toggleMenu();
			else
				onBackPressed();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the background reloads the app config before anything else.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();

		// Paired with startActivityTransitionTimer in onPause, so moving between this app's
		// screens stops the timer on arrival.
		appState.stopActivityTransitionTimer();
		// onPause hid the player, so an existing one is shown minified again; otherwise
		// showFlyPlayer may create it now.
		if (flmp == null)
			showFlyPlayer();
		else
			flmp.showMinifiedPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
		if (flmp != null)
			flmp.hidePlayer();
	}

	@Override
	protected void onDestroy() {
		// items still loading must not keep the dialog on this screen's window
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	// supports search view

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query travels in params and is picked up as sent by GetDataTask.onPreExecute.
		if (!searching) {
			params.put("searchString", query);
			fromSearch = true;
			new GetDataTask().execute();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling; only submits
		// start a search.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Place an action bar item for searching.
		MenuItem item = menu.add("Search");
		item.setIcon(R.drawable.ic_search);
		// The action bar's themed context makes the search field match the action bar's theme.
		SearchView sv = new SearchView(getSupportActionBar().getThemedContext());
		sv.setQueryHint("Search...");
		sv.setOnQueryTextListener(this);
		item.setActionView(sv);
		// Shown as an icon when there is room, expanding into the search field when tapped.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

}
