/*
 * Shows one section's category list in a screen that takes its section index, section id and
 * category id from the launching intent, styles itself from the app config, and picks a tab layout
 * or a plain layout with an optional side menu. LoadViewTask fills the shared messages list from
 * the stored copy or from the feed, and turns it into the titles rows held by the adapter.
 * GetDataTask refills both on pull-to-refresh. Tapping a row maps its position back into messages
 * and opens ModuleLauncher for that category. A floating media player is shown, hidden and started
 * around lifecycle calls and side-menu clicks.
 */
package com.rallalia.mobappcreator;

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
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public class CategoryViewController extends SherlockListActivity implements
		ISideNavigationCallback {

	private MainConfig appState;
	private String section_id, cat_id;
	private String viewAllTitle;
	/**
	 * Index into appState's section list; every section lookup below uses it, so it must be valid
	 * for that list.
	 */
	private int section_pos;
	/**
	 * Written by both tasks and read by the row click handler, so row positions are only
	 * meaningful against the list the current titles rows were built from.
	 */
	private List<Message> messages;
	private ObjectCache oc;
	private PullToRefreshListView mPullRefreshListView;
	private CVCArrayAdapter mAdapter;
	/**
	 * Rows handed to the adapter as {title, thumbnail}; when "View all" is shown it is row 0 with
	 * an empty thumbnail, shifting every message row down by one.
	 */
	private ArrayList<String[]> titles;
	private ProgressDialog progressDialog;
	private String feedURL;
	private String progress_text;
	private SideNavigationView sideNavigationView;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	/**
	 * Looked up lazily and stays null until showFlyPlayer or startFlyPlayer finds the view.
	 */
	private FlyMediaPlayerView flmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources r;
		r = this.getResources();

		viewAllTitle = r.getString(R.string.view_all);

		Bundle b = getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");

		appState = Utils.getAppConfig(this);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(),0,-1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos,1);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
				+ appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);

		
		getSupportActionBar().setLogo(iconDraw);
		
		
		oc = new ObjectCache();

		// Request for this section and category, with latitude and longitude fixed at zero and the
		// app hash, config token and user id appended.
		String params = "?m=getCategories&secID=" + section_id
				+ "&lat=0.000000&lng=0.000000" + "&catID=" + cat_id + "&hash="
				+ appState.getHash() + "&token="
				+ appState.getWs().getConfig().getToken() + "&user="
				+ appState.getUserUuid();

		feedURL = "https://admin.sitebuilder.example"
				+ "/api/v3/"
				+ params;
		progress_text = appState.getWs().getSections()
				.get(section_pos).getWaitingMessage();

		String title = appState.getWs().getSections()
				.get(section_pos).getName();
		String navBarColor = "#"+appState.getWs().getSections()
				.get(section_pos).getNavigationBarColor();
		// An empty section colour leaves only "#", so the global navigation bar colour is used
		// instead, e.g. section "" and config "FF0000" give "#FF0000".
		if(navBarColor.equals("#")){
			navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Menu type "0" uses the tab layout; any other type uses the header/footer layout, and
		// only type "4" also wires the side menu, which is why sideNavigationView can stay null.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			// set header/footer with tabs
			setContentView(R.layout.tvc_header_footer_tab);
			final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);

		} else {
			// set header/footer
			setContentView(R.layout.tvc_header_footer);

			if ((appState.getWs().getConfig().getMenuType().equals("4"))) {
				// side menu view
				Utils.getHomeAndUpIndicator(getWindow().getDecorView())
				.setImageResource(R.drawable.sidemenu_icon);
		
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
						Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig()
						.getMenuFont(),
						Color.parseColor("#"
								+ appState.getWs().getConfig().getMenuFontColor()),
						(int) (Float.valueOf(appState.getWs().getConfig()
								.getMenuFontSize()) * 1));
				sideNavigationView.setMenuClickCallback(this);

			}
		}
		
		// Runs after setContentView so the player view can be found in the chosen layout.
		showFlyPlayer();
	
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		// setBackground exists from Jelly Bean on; older releases need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		

		// header image loaded async from url
		if ((appState.getWs().getSections().get(section_pos)
				.getCategoryHeader() != null)
				&& !appState.getWs().getSections().get(section_pos)
						.getCategoryHeader().equals("")) {
			ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// The configured height is in dp and is converted to pixels, e.g. "50" at density 2.0
			// gives 100 px.
			headerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	Float.parseFloat(appState.getWs().getSections().get(section_pos)	.getCategoryHeaderHeight()),r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(
					appState,
					appState.getWs().getSections().get(section_pos)
							.getCategoryHeader(),1,section_pos),
					R.drawable.pixel);

			// check if the header image has a link, then open it
			// in the player or browser
			if ((appState.getWs().getSections().get(section_pos)
					.getHeaderLink() != null)
					&& !appState.getWs().getSections().get(section_pos)
							.getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appState.getWs().getSections().get(section_pos)
								.getHeaderLink().startsWith("youtube:")) {
							// if this video from youtube start it in
							// activity to play video from youtube
							String string = appState.getWs().getSections()
									.get(section_pos).getHeaderLink();
							String[] separated = string.split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null,
									Uri.parse(url),
									CategoryViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else {
							// otherwise open the link
							// in the in-app browser
							Intent i = new Intent(CategoryViewController.this,
									WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString(
									"html_url",
									appState.getWs().getSections()
											.get(section_pos).getHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
						}

					}
				});
			}

		}

		// footer image loaded async from url
		if ((appState.getWs().getSections().get(section_pos)
				.getCategoryFooterImage() != null)
				&& !appState.getWs().getSections().get(section_pos)
						.getCategoryFooterImage().equals("")) {
			ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	Float.parseFloat(appState.getWs().getSections().get(section_pos)	.getCategoryFooterHeight()),r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(
					appState,
					appState.getWs().getSections().get(section_pos)
							.getCategoryFooterImage(),1,section_pos),
					R.drawable.photo_placeholder);

			// check if the footer image has a link, then open it
			// in the player or browser
			if ((appState.getWs().getSections().get(section_pos)
					.getFooterLink() != null)
					&& !appState.getWs().getSections().get(section_pos)
							.getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appState.getWs().getSections().get(section_pos)
								.getFooterLink().startsWith("youtube:")) {
							// if this video from youtube start it in
							// activity to play video from youtube
							String string = appState.getWs().getSections()
									.get(section_pos).getFooterLink();
							String[] separated = string.split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null,
									Uri.parse(url),
									CategoryViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else {
							// otherwise open the link
							// in the in-app browser
							Intent i = new Intent(CategoryViewController.this,
									WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString(
									"html_url",
									appState.getWs().getSections()
											.get(section_pos).getFooterLink());
							i.putExtras(bundle);
							startActivity(i);
						}

					}
				});
			}

		}
		
		// Started last because onPostExecute looks up pull_refresh_list in the content view set
		// above.
		new LoadViewTask().execute();
	}
	
	
	// implementation of side menu
	// handler for element menu
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// itemId is used directly as a section index; a radio section plays in the floating player
		// and stays on this screen, while any other section replaces this screen with no
		// transition animation.
		if (appState.getWs().getSections().get(itemId).getType()
				.equals("RadioVC")) {
			// on click start music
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
	 * Forces playback from song index curSong, first calling initPlayer on the looked-up view.
	 */
	public void startFlyPlayer(int curSong){
		if(flmp == null){
		flmp = ((FlyMediaPlayerView) this.findViewById(R.id.fly_player_view));
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer(){
		// -1 means no player section is set, so nothing is shown; the view is only initialised on
		// the first call that finds it.
		if(appState.getMpSection() != -1) {
			// start player window
			// set player
			if(flmp == null){
			flmp = ((FlyMediaPlayerView) this.findViewById(R.id.fly_player_view));
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// handler return from activity for hide opended menu
		if (appState.getWs().getConfig().getMenuType().equals("4")
				&& sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}

	// click handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// if is side menu set it is opened and closed
			if ((appState.getWs().getConfig().getMenuType().equals("4"))) {
				sideNavigationView.toggleMenu();
			} else { // in the other case working like regular back
				onBackPressed();
			}
		}
		// Returns true for every item, including ones that are not home.
		return true;
	}
	
	protected void onResume() {
		super.onResume();
		// this happens always when the activity opens - even when
		// onBackPressed()
		// was called So, not only when the app is launched
		if (appState.wasInBackground) { 
			  new AsyncConfRetrieve(this).execute();
		}
		// this method stops the timer task once the app has returned to the
		// foreground
		appState.stopActivityTransitionTimer();
		// Before the player view is found, showFlyPlayer decides whether to create it; afterwards
		// it is shown again because onPause hides it.
		if (flmp == null){
			showFlyPlayer();
		} else {
			flmp.showMinifiedPlayer();
		}
	};

	public void onPause() {
		super.onPause();
		// this method starts timer task which is waiting for app being in
		// background now
		appState.startActivityTransitionTimer();
		// this hide mini player on each swich between steps
		if(flmp != null){
		flmp.hidePlayer();
		}
	};

	@Override
	protected void onDestroy() {
		// a feed still loading must not keep the dialog on this screen's window
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(CategoryViewController.this);
			// Shows the section's waiting message until onPostExecute dismisses it.
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... inp) {
			synchronized (this) {
				try {
					// A stored list under "cat_section_<pos>_cat_id_<cat>" is used as is, so
					// opening the screen only fetches the feed when nothing could be read; read
					// errors are swallowed and leave messages null.
					messages = (List<Message>) oc.readObject(
							getApplicationContext(), "cat_section_"
									+ section_pos + "_cat_id_" + cat_id);
				} catch (IOException e) {
				} catch (ClassNotFoundException e) {
				}

				// if there is no cache - load the feed and cache it
				if (messages == null) {
					// The fetched list is stored under the same key that the read above and
					// GetDataTask use.
					messages = Utils.loadFeed(feedURL);
					try {
						oc.writeObject(getApplicationContext(), "cat_section_"
								+ section_pos + "_cat_id_" + cat_id, messages);
					} catch (IOException e) {
					}
				}

				return null;
			}
		}

		@Override
		protected void onPostExecute(Void n) {


			// A feed that could not be loaded (null) shows as an empty one.
			if (messages == null) {
				messages = new ArrayList<Message>();
			}
			// An empty list still builds the widget, so the screen can show just the "View all"
			// row.
			if (messages.size() <= 0) {
				Toast.makeText(CategoryViewController.this,
						R.string.no_items_found, Toast.LENGTH_LONG).show();
			}

			// create widget
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String title = "";
					String cid = "";
					String has_more_cats = "";
					// Positions start at 1 for the first row; with "View all" shown, positions 0
					// and 1 give the "View all" title with empty id, and position 3 reads
					// messages.get(1).
					if (appState.getWs().getSections().get(section_pos)
							.getHideViewAll().equals("0")) {
						title = viewAllTitle;
						if (position > 1) {
							title = messages.get(position - 2).getTitle();
							cid = messages.get(position - 2).getGuid();
							if(messages.get(position - 2).getLink() != null){
							has_more_cats = messages.get(position - 2).getLink();
							}
						}
					} else {
						// Without "View all", position 1 is messages.get(0).
						title = messages.get(position - 1).getTitle();
						cid = messages.get(position - 1).getGuid();
						if(messages.get(position - 1).getLink() != null){
						has_more_cats = messages.get(position - 1).getLink();
						}
					}

					Bundle b = new Bundle();
					b.putString("title", title);
					b.putString("cat_id", cid);
					// has_more_cats stays empty when the message has no link.
					b.putString("has_more_cats", has_more_cats);
					b.putInt("section_pos", section_pos);
					b.putString("section_id", section_id);

					Intent i = new Intent(CategoryViewController.this,
							ModuleLauncher.class);
					i.putExtras(b);
					startActivity(i);

				}
			});

			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils
									.formatDateTime(
											getApplicationContext(),
											System.currentTimeMillis(),
											DateUtils.FORMAT_SHOW_TIME
													| DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							mPullRefreshListView
									.setLastUpdatedLabel(label);

							// Do work to refresh the list here.
							new GetDataTask().execute();
						}
					});

			ListView actualListView = mPullRefreshListView
					.getRefreshableView();
			actualListView.setDivider(null);

			// Built in the same order the click handler assumes: optional "View all" row, then one
			// row per message.
			titles = new ArrayList<String[]>();
			if (appState.getWs().getSections().get(section_pos)
					.getHideViewAll().equals("0")) {
				String[] f = { viewAllTitle, "" };
				titles.add(f);
			}
			for (Message msg : messages) {
				String[] x = { msg.getTitle(), msg.getMediaThumb() };
				titles.add(x);
			}
			// The adapter keeps this titles list, which GetDataTask later clears and refills
			// instead of replacing.
			mAdapter = new CVCArrayAdapter(
					CategoryViewController.this, titles, false, appState
							.getWs().getSections().get(section_pos)
							.getCategoryStyle());
			actualListView.setAdapter(mAdapter);
			actualListView.setScrollingCacheEnabled(false);
			
			// Closes the dialog opened in onPreExecute once the list is in place.
			progressDialog.dismiss();
		}

	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<Message> new_messages;

		@Override
		protected Void doInBackground(Void... params) {

			// Always fetches from the network, unlike LoadViewTask, and overwrites the stored copy
			// under the same key.
			new_messages = Utils.loadFeed(feedURL);
			try {
				oc.writeObject(getApplicationContext(), "cat_section_"
						+ section_pos + "_cat_id_" + cat_id, new_messages);
			} catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The new feed replaces the one taps read here, on the UI thread; a failed reload keeps
			// the rows shown. The list the adapter holds is cleared and filled again in place, so
			// notifyDataSetChanged is enough to redraw it.
			if (new_messages != null) {
				messages = new_messages;
			}
			titles.clear();

			// Rebuilt with the same row order as LoadViewTask so click positions keep mapping to
			// messages.
			if (appState.getWs().getSections().get(section_pos)
					.getHideViewAll().equals("0")) {
				String[] f = { viewAllTitle, "" };
				titles.add(f);
			}
			for (Message msg : messages) {
				String[] x = { msg.getTitle(), msg.getMediaThumb() };
				titles.add(x);
			}

			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
