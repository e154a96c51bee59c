/*
 * Shows one app section's event feed as two pager tabs, for next and past events, styled from the
 * app config. onCreate reads the section and category from the intent extras, picks the feed URL,
 * chooses a layout by menu type, then starts LoadViewTask. That task reads the messages from
 * ObjectCache under a key built from the section position and category id, fetches and caches the
 * feed when nothing is read, and builds the EventFragmentAdapter on the UI thread. refreshMessages
 * and refreshAdapter reuse the same key and fields, and refreshAdapter needs the adapter built
 * first. The side menu and the floating media player follow section clicks and lifecycle calls.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public class EventViewController extends SherlockFragmentActivity implements ISideNavigationCallback {
    MainConfig appState;
    EventFragmentAdapter tabpageAdapter;
    ViewPager mPager;

    PageIndicator mIndicator;
    /**
     * Index into appState.getWs().getSections(); it drives styling, the cache key and the adapter.
     */
    int section_pos;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute and refreshAdapter.
     */
    private List<Message> messages;

    private ObjectCache oc;
    String feedURL;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, or in onDestroy if the screen closes
     * first.
     */
    private ProgressDialog progressDialog;
    private String cat_id;
    String progress_text;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    private SideNavigationView sideNavigationView;
    private FlyMediaPlayerView flmp;
    private String[] tab_titles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Order sets the tab order, index 0 next and 1 past, and the length becomes the page count
        // in refreshAdapter.
        tab_titles = new String[]{getResources().getString(R.string.next_events), getResources().getString(R.string.past_events)};

        // The launching intent must carry extras; with none, b is null and the next line throws.
        Bundle b = getIntent().getExtras();
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

        // Colors are stored without the leading '#'; a malformed value makes parseColor throw and
        // onCreate fail.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));

        getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);
        oc = new ObjectCache();

        AsyncEventRegister asyncEventRegister = new AsyncEventRegister(this, "sectionID", section_id);
        asyncEventRegister.execute();

        // Coordinates are fixed at zero. This query is used only when the section does not point
        // at an external feed.
        String params = "?m=getFeed&secID=" + section_id + "&lat=0.000000&lng=0.000000&catID=" + cat_id + "&token=" + appState.getWs().getConfig().getToken() + "&user=" + appState.getUserUuid() + "&hash=" + appState.getHash();
        // Only the string "1" selects the section's external URL, used as is; any other value uses
        // the backend URL with params.
        if (appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1")) {
            feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        } else {
            feedURL = "https://backend.example/api/v3/" + params;
        }
        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
        String title = appState.getWs().getSections().get(section_pos).getName();
        String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        // An empty section color yields just "#", for example, so the global navigation bar color
        // is used instead.
        if (navBarColor.equals("#"))
            navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Menu type "0" uses the tab layout driven by TabMenu. Every other type uses event_view,
        // and only "4" sets up the side menu, so sideNavigationView stays null otherwise.
        // onBackPressed and onOptionsItemSelected check for "4" before touching it.
        if (appState.getWs().getConfig().getMenuType().equals("0")) {
            setContentView(R.layout.event_view_tab);

            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.event_view);

            if (appState.getWs().getConfig().getMenuType().equals("4")) {


                Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);

                // Side Navigation menu initialization
                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The configured row height is a string parsed as an integer; a non-numeric value
                // throws NumberFormatException.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) (Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1.0f));
                sideNavigationView.setMenuClickCallback(this);
                // end side menu stuff
            }
        }
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older devices need the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }
        showFlyPlayer();
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Started after mPager and mIndicator are looked up, because onPostExecute uses both.
        new LoadViewTask().execute();
    }

    /**
     * Fetches the feed on the calling thread and overwrites the cached copy under the same key
     * LoadViewTask reads. A failed write is only logged, and the fresh messages stay in memory.
     */
    public void refreshMessages() {
        messages = Utils.loadFeed(feedURL);
        try {
            oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void refreshAdapter() {
        // Empty or null results leave the current pages untouched. tabpageAdapter must already
        // exist, which happens only in LoadViewTask.onPostExecute.
        if (messages != null && messages.size() > 0) {
            tabpageAdapter.setData(tab_titles, messages);

            tabpageAdapter.setCount(tab_titles.length);
            tabpageAdapter.notifyDataSetChanged();
            mIndicator.notifyDataSetChanged();
            mPager.invalidate();
        }
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // itemId is used directly as a section index. A radio section plays in the floating player
        // and this screen stays open.
        if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            // CLEAR_TOP plus finish() with no transition swaps screens rather than stacking a new
            // one on this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Finds the player view on first use, then re-initialises it on every call and forces playback
     * from the given song index.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer() {
        // -1 means no media section has been chosen. Because flmp is only null on the first pass,
        // initPlayer runs once here.
        if (appState.getMpSection() != -1) {
            if (flmp == null) {
                flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
                flmp.initPlayer();
                flmp.showMinifiedPlayer();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // detect whether side navigation (menu) is opened and close it manually.
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
            sideNavigationView.hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Reloads the config after the app returns from the background.
        if (appState.wasInBackground) {
            AsyncConfRetrieve asyncConfRetrieve = new AsyncConfRetrieve(this);
            asyncConfRetrieve.execute();
        }
        // Pairs with startActivityTransitionTimer in onPause, so moving between this app's screens
        // is not counted as leaving the app.
        appState.stopActivityTransitionTimer();
        // A player view not found yet gets another lookup; an existing one is shown in minified
        // form again after onPause hid it.
        if (flmp == null) {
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


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EventViewController.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... pParams) {
            synchronized (this) {
                try {
                    // If reading throws, messages keeps its previous value, null on the first
                    // load, so the feed is fetched below.
                    messages = (List<Message>) oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }

                // On a cache miss the feed is fetched and whatever it returns is written under the
                // same key for later launches.
                if (messages == null) {
                    messages = Utils.loadFeed(feedURL);
                    try {
                        oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {


        }

        @Override
        protected void onPostExecute(Void result) {
            // Null becomes an empty list so the adapter always gets a list. With no items a toast
            // is shown, but the adapter is still built.
            if (messages == null) {
                messages = new ArrayList<Message>();
            }
            if (messages.size() <= 0) {
                Toast.makeText(EventViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }
            tabpageAdapter = new EventFragmentAdapter(getSupportFragmentManager(), tab_titles, messages, section_pos);
            mPager.setAdapter(tabpageAdapter);
            mIndicator.setViewPager(mPager);
            ((View) mIndicator).setVisibility(View.VISIBLE);
            // progressDialog is the field set in onPreExecute; onDestroy also dismisses it if the
            // activity closes before this runs.
            progressDialog.dismiss();

        }
    }
}
