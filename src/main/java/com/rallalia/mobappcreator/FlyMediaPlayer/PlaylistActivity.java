/*
 * Shows one playlist section as a themed, pull-to-refresh list and plays a tapped entry in the
 * shared floating media player. onCreate reads the section position and category from the intent
 * and styles the screen from the app config held in appState. It picks the feed URL and builds a
 * bottom tab bar, a side menu or no menu. It sets up the header and footer images, shows the
 * minified player, then starts LoadViewTask. LoadViewTask fills the messages field from the object
 * cache or the network and builds the titles rows for PlaylistAdapter. A tap copies messages into
 * appState and starts the player. A pull runs GetDataTask, which downloads again, overwrites the
 * cache and refills the same titles list the adapter holds.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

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
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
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

public class PlaylistActivity extends SherlockListActivity implements
        ISideNavigationCallback {
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Current feed entries. LoadViewTask fills this on a background thread; the item click
     * listener and GetDataTask read or replace it on the UI thread.
     */
    private List<Message> messages;
    private PlaylistAdapter mAdapter;
    /**
     * Row data handed to PlaylistAdapter by reference. Each entry is {title, description, media
     * thumb}, and GetDataTask clears and refills this same list.
     */
    private ArrayList<String[]> titles;

    /**
     * feedURL and progress_text are fixed in onCreate; section_id and cat_id come from the intent
     * and also form the cache key.
     */
    private String feedURL, section_id, cat_id, progress_text;
    /**
     * Index into appState's section list; every per-section lookup here uses it.
     */
    private int section_pos;

    /**
     * Created by LoadViewTask.onPreExecute, so it stays null until the first load starts.
     */
    private ProgressDialog progressDialog;

    // ObjectCache for our content
    private ObjectCache oc;

    private MainConfig appState;

    private Drawable backgroundDraw, iconDraw;
    /**
     * Only assigned when the menu type is "4"; onBackPressed and onOptionsItemSelected touch it
     * only under that same check.
     */
    private SideNavigationView sideNavigationView;

    /**
     * Found lazily by showFlyPlayer or startFlyPlayer; null means the player view has not been
     * looked up yet.
     */
    private FlyMediaPlayerView flmp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = this.getResources();

        // Expects the caller to put section_id, section_pos and cat_id in the intent extras;
        // section_pos must be a valid index into the configured sections.
        Bundle b = getIntent().getExtras();
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);

        // Load icon and background
        iconDraw = Utils
                .loadDrawableFromFile(
                        this.getApplicationContext(),
                        appState,
                        Utils.makeImageURL(appState, appState.getWs().getConfig()
                                .getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(
                this.getApplicationContext(), appState, section_pos);

        // Config colors are stored without the leading '#', so one is prepended. Color.parseColor
        // throws IllegalArgumentException for a value it cannot parse.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
                + appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        // register the section view event
        new AsyncEventRegister(PlaylistActivity.this, "sectionID", section_id)
                .execute();

        // compose feed url
        String params = "?m=getFeed&secID=" + section_id
                + "&lat=0.000000&lng=0.000000&catID=" + cat_id + "&token="
                + appState.getWs().getConfig().getToken() + "&user="
                + appState.getUserUuid() + "&hash=" + appState.getHash();
        // With the external-feed flag "1", the section's own URL is used verbatim and the composed
        // params are ignored. Any other value sends the query built above to the hosted API.
        if (appState.getWs().getSections().get(section_pos).getUseURLFeed()
                .equals("1")) {
            feedURL = appState.getWs().getSections().get(section_pos)
                    .getUrlExternalFeed();
        } else {
            feedURL = "https://admin.feedhost.example/api/v3/" + params;
        }

        // Shown as the message of the progress dialog while the feed loads.
        progress_text = appState.getWs().getSections().get(section_pos)
                .getWaitingMessage();

        String title = appState.getWs().getSections().get(section_pos).getName();
        String navBarColor = "#"
                + appState.getWs().getSections().get(section_pos)
                        .getNavigationBarColor();
        // An empty section color leaves just "#", which cannot be parsed, so the app-wide
        // navigation bar color is used instead.
        if (navBarColor.equals("#")) {
            navBarColor = "#"
                    + appState.getWs().getConfig().getNavigationBarColor();
        }

        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Menu type "0" uses the layout with a bottom tab host, and "4" adds the side menu to the
        // plain layout. Any other value gets the plain header/footer layout with no menu.
        if (appState.getWs().getConfig().getMenuType().equals("0")) {
            setContentView(R.layout.tvc_header_footer_tab);

            // setup bottom tabs
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.tvc_header_footer);
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
                // Swaps the action bar's home indicator for the side menu icon, since the home
                // button toggles that menu for this type.
                Utils.getHomeAndUpIndicator(getWindow().getDecorView())
                        .setImageResource(R.drawable.sidemenu_icon);
                // setup the custom side navigation view
                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The configured row height is scaled by Utils.getRelativeHeight. Integer.parseInt
                // throws NumberFormatException if the setting is not a whole number.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(
                        appState, Integer.parseInt(appState.getWs()
                                .getConfig().getMenuRowHeight()), 1));
                // The font size is read as a float and cast to int, which truncates: "14.7"
                // becomes 14.
                sideNavigationView.setFontSpecs(appState.getWs().getConfig()
                        .getMenuFont(), Color.parseColor("#"
                        + appState.getWs().getConfig().getMenuFontColor()),
                        (int) (Float.valueOf(appState.getWs().getConfig()
                                .getMenuFontSize()) * 1));
                // Menu taps come back to onSideNavigationItemClick.
                sideNavigationView.setMenuClickCallback(this);
            }
        }

        // setup background
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // View.setBackground exists only from API 16; older devices need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            main_view.setBackground(backgroundDraw);
        } else {
            // use previous method for lower versions
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        // setup header
        if (appState.getWs().getSections().get(section_pos)
                .getCategoryHeader() != null
                && !appState.getWs().getSections().get(section_pos)
                        .getCategoryHeader().equals("")) {
            // Runs only when the section has a non-empty header image. The click handler below
            // additionally needs a non-empty header link.
            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            // The configured height is in dp (TypedValue.COMPLEX_UNIT_DIP). For
            // example, 50 dp at density 2.0 gives 100 px.
            headerImage.getLayoutParams().height = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            Float.parseFloat(appState.getWs().getSections()
                                    .get(section_pos)
                                    .getCategoryHeaderHeight()),
                            r.getDisplayMetrics());

            // R.drawable.pixel shows until the downloaded header image is set.
            UrlImageViewHelper
                    .setUrlDrawable(
                            headerImage,
                            Utils.makeImageURL(
                                    appState,
                                    appState.getWs().getSections()
                                            .get(section_pos)
                                            .getCategoryHeader(), 1,
                                    section_pos), R.drawable.pixel);

            // assign onclick listener
            if (appState.getWs().getSections().get(section_pos).getHeaderLink() != null
                    && !appState.getWs().getSections().get(section_pos)
                            .getHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (appState.getWs().getSections().get(section_pos)
                                .getHeaderLink().startsWith("youtube:")) {
                            String[] separated = appState.getWs().getSections()
                                    .get(section_pos).getHeaderLink()
                                    .split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null,
                                    Uri.parse(url), v.getContext(),
                                    OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else {
                            // Any other link opens in WebBrowserView, which receives it as the
                            // "html_url" extra.
                            Intent i = new Intent(v.getContext(),
                                    WebBrowserView.class);
                            Bundle bundle = new Bundle();

                            bundle.putString("html_url",
                                    appState.getWs().getSections()
                                            .get(section_pos).getHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }
        // setup footer
        if (appState.getWs().getSections().get(section_pos)
                .getCategoryFooterImage() != null
                && !appState.getWs().getSections().get(section_pos)
                        .getCategoryFooterImage().equals("")) {

            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            // Same dp-to-pixel conversion as the header: "60" at density 1.5 gives 90 px.
            footerImage
                    .getLayoutParams()
                    .height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float
                    .parseFloat(appState.getWs().getSections().get(section_pos).getCategoryFooterHeight()),
                            r.getDisplayMetrics());

            // The footer uses R.drawable.photo_placeholder while its image downloads.
            UrlImageViewHelper
                    .setUrlDrawable(
                            footerImage,
                            Utils.makeImageURL(
                                    appState,
                                    appState.getWs().getSections()
                                            .get(section_pos)
                                            .getCategoryFooterImage(), 1,
                                    section_pos), R.drawable.photo_placeholder);
            // assign onclick listener
            if (appState.getWs().getSections().get(section_pos).getFooterLink() != null
                    && !appState.getWs().getSections().get(section_pos)
                            .getFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same link dispatch as the header, reading the footer link: "youtube:"
                        // links go to the YouTube player, all others to the in-app browser.
                        if (appState.getWs().getSections().get(section_pos)
                                .getFooterLink().startsWith("youtube:")) {
                            String[] separated = appState.getWs().getSections()
                                    .get(section_pos).getFooterLink()
                                    .split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null,
                                    Uri.parse(url), v.getContext(),
                                    OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else {
                            Intent i = new Intent(v.getContext(),
                                    WebBrowserView.class);
                            Bundle bundle = new Bundle();

                            bundle.putString("html_url",
                                    appState.getWs().getSections()
                                            .get(section_pos).getFooterLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // display the mp player if not already displayed
        showFlyPlayer();
        // Load the feed (cached or downloaded)
        new LoadViewTask().execute();
    }

    /**
     * Called after appState's player section (and, from a list tap, its songs) has been set. The
     * fixed order is init, force play, choose the index, then toggle so the chosen song starts.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        // Start media player
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    /**
     * Does nothing until some section has been chosen for the player (getMpSection() is -1 before
     * that). It also does nothing once flmp is set, so the minified player is only initialised
     * once per activity.
     */
    public void showFlyPlayer() {
        if (appState.getMpSection() == -1 || flmp != null) {
            return;
        }
        flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        flmp.initPlayer();
        flmp.showMinifiedPlayer();
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // open selected section
        if (appState.getWs().getSections().get(itemId).getType()
                .equals("RadioVC")) {
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            // CLEAR_TOP together with finish() and the zero-duration transition swaps sections
            // without stacking activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With the side menu open, Back only closes it; otherwise normal Back handling runs.
        if (appState.getWs().getConfig().getMenuType().equals("4")
                && sideNavigationView.isShown()) {
            sideNavigationView.hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the side menu for menu type "4" and acts as Back for every other type.
        // Every item reports handled, because true is always returned.
        if (item.getItemId() == android.R.id.home) {
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
                sideNavigationView.toggleMenu();
            } else {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the app returns from the background, the config is fetched again asynchronously.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }

        // Paired with startActivityTransitionTimer in onPause.
        appState.stopActivityTransitionTimer();

        // The first resume may still need the player view to be looked up; later resumes just show
        // the minified player that onPause hid.
        if (flmp == null) {
            // display the mp player if not already displayed
            showFlyPlayer();
        } else {
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        appState.startActivityTransitionTimer();

        if (flmp != null) {
            flmp.hidePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // a feed still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        // Before starting background thread Show Progress Bar Dialog
        protected void onPreExecute() {
            // The dialog is created on the UI thread before loading and dismissed at the end of
            // onPostExecute. It is cancelable, so the user can close it while the feed is still
            // loading.
            progressDialog = new ProgressDialog(PlaylistActivity.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (this) {
                // Try the cached feed first, download it if there is none
                try {
                    // The cache key joins section position and category: position 3 with category
                    // "12" gives "cat_section_3_cat_id_12". Read errors are ignored and leave
                    // messages null, which forces a download.
                    messages = (List<Message>) oc.readObject(
                            getApplicationContext(), "cat_section_"
                                    + section_pos + "_cat_id_" + cat_id);
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                }
                if (messages == null) {
                    // A downloaded feed is written back under the same key, so the next screen for
                    // this section and category reads it from the cache. Write errors are ignored.
                    messages = Utils.loadFeed(feedURL);
                    try {
                        oc.writeObject(getApplicationContext(), "cat_section_"
                                + section_pos + "_cat_id_" + cat_id, messages);
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // we can start creating the ArrayList and set the adapter; a feed that could not be
            // loaded (null) shows as an empty one
            if (messages == null) {
                messages = new ArrayList<Message>();
            }
            // An empty feed only gets a toast. The listeners and adapter are still set up, so a
            // pull-to-refresh can fill the list later.
            if (messages.size() <= 0) {
                Toast.makeText(PlaylistActivity.this,
                        R.string.no_items_found, Toast.LENGTH_LONG).show();
            }

            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
            mPullRefreshListView.getRefreshableView()
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // set the mp player messages
                            appState.setMpSection(section_pos);
                            appState.setMpSongs(messages);

                            // The code treats list positions as one ahead of the feed index: a tap
                            // reported as position 1 starts song 0.
                            startFlyPlayer(position - 1);
                        }
                    });
            // Set a listener to be invoked when the list should be refreshed.
            mPullRefreshListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // Do work to refresh the list here.
                            mPullRefreshListView
                                    .setLastUpdatedLabel(
                                            DateUtils.formatDateTime(
                                                    getApplicationContext(),
                                                    System.currentTimeMillis(),
                                                    DateUtils.FORMAT_SHOW_TIME
                                                            | DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL));
                            // The "last updated" label is set when the pull begins, before
                            // GetDataTask finishes.
                            new GetDataTask().execute();
                        }
                    });
            ListView actualListView = mPullRefreshListView.getRefreshableView();
            actualListView.setDivider(null);
            titles = new ArrayList<String[]>();

            // Builds the rows in feed order, one per message. PlaylistAdapter reads index 0 as the
            // title and index 1 as the description.
            for (int i = 0, j = messages.size(); i < j; i++) {
                Message msg = messages.get(i);
                String[] x = new String[] { msg.getTitle(),
                        msg.getDescription(), msg.getMediaThumb() };
                titles.add(x);
            }

            // The adapter keeps this titles list, which is why GetDataTask refreshes by mutating
            // it rather than replacing it.
            mAdapter = new PlaylistAdapter(PlaylistActivity.this, titles);

            actualListView.setAdapter(mAdapter);
            actualListView.setScrollingCacheEnabled(false);
            // dismiss the loading dialog
            progressDialog.dismiss();
        }
    }

    /**
     * Pull-to-refresh reload. It skips the cache, always downloads, then overwrites the cached
     * copy under the same key LoadViewTask reads.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private List<Message> new_messages;

        @Override
        protected Void doInBackground(Void... params) {
            // new_messages belongs to this task and is only handed to the activity in
            // onPostExecute on the UI thread.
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
            // the rows shown. The list is cleared and refilled rather than reassigned, because
            // mAdapter holds a reference to this exact list.
            if (new_messages != null) {
                messages = new_messages;
            }
            titles.clear();

            for (int i = 0, j = messages.size(); i < j; i++) {
                Message msg = messages.get(i);
                String[] x = new String[] { msg.getTitle(),
                        msg.getDescription(), msg.getMediaThumb() };
                titles.add(x);
            }
            mAdapter.notifyDataSetChanged();
            // Runs whether or not the reload succeeded, so the refresh indicator always closes.
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
