/*
 * Shows one level of a section's category list and routes taps to the next screen. onCreate reads
 * the section and category from the launching intent, themes the action bar, builds a tab bar or
 * side menu, header and footer images and the query parameters, and then starts LoadViewTask.
 * LoadViewTask reads the categories from an on-disk cache keyed by section position and category
 * id, and only when nothing is cached does it fetch JSON from the web service, parse it with Gson
 * and write the cache. Its onPostExecute builds the rows and the adapter. Pull-to-refresh runs
 * GetDataTask, which always refetches and rebuilds those same rows in place. Both tasks and the
 * click listener share the cats array, which holds the categories currently on screen.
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
import com.rallalia.mobappcreator.CVCArrayAdapter;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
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

/**
 * The side-navigation callback and the SearchView listener are wired in onCreate and
 * onCreateOptionsMenu, so this activity receives menu taps and search submissions directly.
 */
public class CatsViewController extends SherlockListActivity implements ISideNavigationCallback, SearchView.OnQueryTextListener {

    private MainConfig appState;
    private PullToRefreshListView mPullRefreshListView;
    private CVCArrayAdapter mAdapter;

    /**
     * Each row is a two-element array with the label at index 0 and an empty string at index 1.
     * Row 0 is always the "View all" entry, and row n+1 is cats[n]; the adapter keeps this same
     * list, so it must be changed in place.
     */
    private ArrayList<String[]> titles;
    private ProgressDialog progressDialog;

    private Map<String, String> params;
    private WebService webService;

    /**
     * Stays null until LoadViewTask finishes and is never null after its onPostExecute.
     * GetDataTask replaces it only with a non-null result.
     */
    private CatO[] cats;

    String progress_text;
    String viewAllTitle;

    /**
     * May be null at the top level, in which case MLID is left out of the request. String
     * concatenation then puts "null" into the cache key: for example, section_pos 3 gives
     * "ml_cat_section_3_mlid_null".
     */
    private String cat_id;

    /**
     * cat_level is compared with the section's MELI_catDeep to decide whether a tap opens the item
     * list or another category screen. section_pos indexes the configuration's section list.
     */
    private int cat_level, section_pos;
    private String section_id;

    private Drawable backgroundDraw, iconDraw;

    private ObjectCache oc;

    String feedURL;

    private FlyMediaPlayerView flmp;

    private SideNavigationView sideNavigationView;

    /**
     * Blocks a second search screen from being started by repeated submits until onResume clears
     * it.
     */
    private boolean searching;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources r=this.getResources();

        viewAllTitle = r.getString(R.string.view_all);

        // The launching intent must carry extras. With none, getExtras returns null and the next
        // line fails.
        Bundle b = getIntent().getExtras();
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_level=b.getInt("cat_level");
        cat_id=b.getString("cat_id");

        searching = false;

        appState=Utils.getAppConfig(this);

        iconDraw=Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        backgroundDraw=Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

        //set color
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        //Draw the title bar...
        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        webService = new WebService("https://api-host.example/api/v3/");

        // The map is built once and reused as-is by both LoadViewTask and GetDataTask, so a
        // refresh sends exactly the same query as the first load.
        params  =   new HashMap<String,String>();
        params.put("secID", section_id);

        if(cat_id != null)
            params.put("MLID", cat_id);

        params.put("lat", String.valueOf(appState.getLat()));
        params.put("lon", String.valueOf(appState.getLng()));
        params.put("m","getMLCats");
        params.put("token", appState.getWs().getConfig().getToken());
        params.put("user", appState.getUserUuid());
        params.put("hash", appState.getHash());

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        String title = appState.getWs().getSections().get(section_pos).getName();
        String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();

        // An empty section colour leaves just "#", which would fail to parse, so the app-wide
        // navigation bar colour is used instead.
        if(navBarColor.equals("#"))
            navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();

        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor(navBarColor)) );
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabHost mTabHost;

        // Menu type "0" uses the tab layout, and "4" adds the side navigation menu. Any other
        // value gets the plain layout with neither, which leaves sideNavigationView null.
        if (appState.getWs().getConfig().getMenuType().equals("0")) {
            setContentView(R.layout.tvc_header_footer_tab);
            mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.tvc_header_footer);
            if(appState.getWs().getConfig().getMenuType().equals("4")){
                Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);

                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));

                // Integer.parseInt throws if the configured row height is not a whole number.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) ((Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1)));
                sideNavigationView.setMenuClickCallback(this);
            }
        }

        RelativeLayout main_view=(RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }


        //initialize / start Fly Player
        showFlyPlayer();

        //show header image if any
        if(appState.getWs().getSections().get(section_pos).getCategoryHeader() != null && !appState.getWs().getSections().get(section_pos).getCategoryHeader().equals("")) {

            ImageView headerImage= (ImageView)findViewById(R.id.header_img);
            // The configured height is in dp and is converted to pixels. For example, "120" on a
            // display with density 2.0 gives 240 px.
            headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getCategoryHeaderHeight()), r.getDisplayMetrics());

            UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getCategoryHeader(), 1, section_pos), R.drawable.pixel);

            if(appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
                            String separated[] = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
                            String url = "ytv://" + separated[1];

                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewController.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else {
                            Intent i = new Intent(CatsViewController.this,WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }

                    }
                });
            }
        }

        //show footer image if any
        if(appState.getWs().getSections().get(section_pos).getCategoryFooterImage() != null && !appState.getWs().getSections().get(section_pos).getCategoryFooterImage().equals("")) {

            ImageView footerImage= (ImageView)findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getCategoryFooterHeight()), r.getDisplayMetrics());

            UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getCategoryFooterImage(), 1, section_pos), R.drawable.photo_placeholder);

            if(appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Same routing as the header link: a "youtube:" prefix plays the video id,
                        // and anything else is handed to the browser as html_url.
                        if (appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
                            String separated[] = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
                            String url = "ytv://" + separated[1];

                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewController.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else {
                            Intent i = new Intent(CatsViewController.this,WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // Starts only after params, progress_text and the layout exist, because the task's
        // onPreExecute and onPostExecute use all of them.
        new LoadViewTask().execute();

    }

    @Override
    public void onSideNavigationItemClick(int itemId) {

        if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){

            appState.setMpSection(itemId);
            // start flyPlayer, forced...
            startFlyPlayer(0);


        }else{
            // update env for mtl to load a new tvc...
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos",itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

    }

    /**
     * Looks up the player view only on first use. setForcePlay and the song index are set before
     * togglePlayer so the toggle starts playback at that index.
     */
    public  void startFlyPlayer(int curSong){

        if(flmp == null)
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);

        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();

    }

    /**
     * Binds and shows the minified player only when a media section has been chosen (getMpSection
     * not -1) and the view is not bound yet, so repeated calls do nothing.
     */
    public void showFlyPlayer(){
        if(appState.getMpSection() != -1 && flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();

        }
    }

    @Override
    public void onBackPressed() {
        // The menu-type check comes first so sideNavigationView, which is set only for type "4",
        // is not touched otherwise.
        if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown())
        {
            sideNavigationView.hideMenu();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The home icon toggles the side menu for menu type "4" and acts as back for other types.
     * Every item, handled or not, reports true.
     */
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                if(appState.getWs().getConfig().getMenuType().equals("4"))
                {
                    sideNavigationView.toggleMenu();
                } else {
                    onBackPressed();
                }

                break;


        }
        return true;
    }

    /**
     * Clears the search guard so a new search can be submitted after returning. It also refreshes
     * the configuration if the app had been in the background, and stops the timer that onPause
     * starts.
     */
    protected void onResume() {
        super.onResume();

        searching = false;

        if(appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }

        appState.stopActivityTransitionTimer();

        if(flmp == null) {
            this.showFlyPlayer();
        } else {
            flmp.showMinifiedPlayer();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();

        if(flmp != null) {
            flmp.hidePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // categories still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens ItemsViewController with the query and this section. Only the first submit after each
     * onResume does so, and the event is reported as handled either way.
     */
    public boolean onQueryTextSubmit(String query){

        if(!searching) {
            searching = true;

            Bundle b = new Bundle();
            b.putInt("section_pos", section_pos);
            b.putString("section_id", section_id);
            b.putString("search_str", query);

            Intent i = new Intent(this, ItemsViewController.class);
            i.putExtras(b);
            startActivity(i);
        }

        return true;
    }

    public boolean onQueryTextChange(String newText){
        // Returning false leaves per-keystroke changes to the SearchView's default behaviour;
        // results are fetched only on submit.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView is built with the action bar's themed context so it matches the bar's
        // styling. It collapses into the menu item until expanded.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(this);
        menu.add("Search")
                .setIcon(R.drawable.ic_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }
    /**
     * Runs the first load. The progress dialog is shown before the background work, and
     * onPostExecute is the only place that creates mPullRefreshListView, titles and mAdapter,
     * which GetDataTask later relies on.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        //Before running code in the separate thread
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CatsViewController.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
        //The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... param) {

            // Locks the task instance itself, so only this task's own threads are serialised.
            synchronized (this){

                try {
                    // An IOException or a missing class leaves cats null, and the code then falls
                    // through to the network fetch below.
                    cats = (CatO[])oc.readObject(getApplicationContext(), "ml_cat_section_"+section_pos+"_mlid_"+cat_id);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }


                if(cats == null){
                    // The request goes to the service root (empty path) with the shared params.
                    String response=webService.webGet("",params);

                    Gson gson = new Gson();
                    // Gson returns null for an empty response body; onPostExecute shows that as
                    // an empty list.
                    cats = gson.fromJson(response, CatO[].class);

                    try {
                        // The result is written under the same key that was read, so the next
                        // visit to this section and category is served from disk.
                        oc.writeObject(getApplicationContext(), "ml_cat_section_"+section_pos+"_mlid_"+cat_id, cats);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(Void result) {

            // check if we have items...
            if(cats == null){
                // An empty array keeps the loop below and the click listener free of null checks.
                // Together with the toast, the list then shows only the "View all" row.
                cats = new CatO[0];
            }
            if(cats.length <= 0){
                // show toast...
                Toast.makeText(CatsViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }

            //create category list
            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

            // The click listener and refresh listener are attached here, after loading, so a
            // refresh cannot start before titles and mAdapter exist.
            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    // The first item on the list is "View all"
                    String title = viewAllTitle;
                    String cat_id = "";

                    // Position 1 is the "View all" row, and categories start at position 2. For
                    // example, position 3 maps to cats[1]. Lower positions keep the "View all"
                    // title and an empty cat_id.
                    if(position > 1){
                        title = cats[position-2].getName();
                        cat_id = cats[position-2].getMLID();
                    }

                    Bundle b = new Bundle();
                    b.putString("title", title);
                    b.putString("cat_id",cat_id);
                    b.putInt("section_pos",section_pos);
                    b.putInt("cat_level", cat_level);
                    b.putString("section_id", section_id);

                    Intent i;

                    // "View all", or a tap when cat_level has reached the section's configured
                    // depth, opens the item list. For example, with depth "2" and cat_level 2, a
                    // category opens ItemsViewController; with cat_level 1, it goes back through
                    // ModuleLauncher. Integer.parseInt throws if the depth is not numeric.
                    if(position==1 || cat_level >= Integer.parseInt(appState.getWs().getSections().get(section_pos).getMELI_catDeep())) {
                        i = new Intent(CatsViewController.this, ItemsViewController.class);
                    }else{
                        i = new Intent(CatsViewController.this, ModuleLauncher.class);
                    }

                    i.putExtras(b);
                    startActivity(i);
                }
            });

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The "last updated" label is stamped with the current date and time before
                    // the refetch starts.
                    mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(
                            getApplicationContext(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL));

                    // Do work to refresh the list here.
                    new GetDataTask().execute();
                }
            });

            ListView actualListView = mPullRefreshListView.getRefreshableView();

            // Remove dividers
            actualListView.setDivider(null);

            // Row 0 is "View all", followed by one row per category in server order. This is the
            // same layout GetDataTask rebuilds.
            titles  =   new ArrayList<String[]>();

            String[] f = new String[2];
            f[0] = viewAllTitle;
            f[1] = "";

            titles.add(f);

            for(CatO msg : cats){
                String[] x = new String[2];
                x[0] = msg.getName();
                x[1] = "";
                titles.add(x);

            }

            // The section's category style is passed to the adapter, which displays the shared
            // titles list.
            mAdapter = new CVCArrayAdapter(CatsViewController.this, titles, false, appState.getWs().getSections().get(section_pos).getCategoryStyle());

            actualListView.setAdapter(mAdapter);
            actualListView.setScrollingCacheEnabled(false);

            // progressDialog was created in onPreExecute, so it is non-null here.
            progressDialog.dismiss();
        }

    }
    /**
     * Runs on every pull-to-refresh. Unlike LoadViewTask, it skips the cache read and always asks
     * the server, and it overwrites the cache only when a response parsed.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private CatO[] new_cats;

        @Override
        protected Void doInBackground(Void... param) {
            String response=webService.webGet("",params);

            Gson gson = new Gson();
            // The click listener indexes the shared cats array, so onPostExecute replaces it on the
            // UI thread together with the rows. A failed or empty response (null) keeps the
            // categories shown and cached.
            new_cats = gson.fromJson(response, CatO[].class);

            // Only a parsed result overwrites the cache, so the stored categories survive a failed
            // refresh.
            if(new_cats != null){
                try {
                    oc.writeObject(getApplicationContext(), "ml_cat_section_"+section_pos+"_mlid_"+cat_id, new_cats);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(new_cats != null){
                // Assigned on the UI thread, in the same step as the rows are rebuilt, so
                // positions and cats stay aligned.
                cats = new_cats;
            }
            // The list is cleared and refilled rather than replaced, because the adapter holds
            // this same list object and notifyDataSetChanged only makes it re-read it.
            titles.clear();

            String[] f = new String[2];
            f[0] = viewAllTitle;
            f[1] = "";

            titles.add(f);

            for(CatO msg : cats){
                String[] x = new String[2];
                x[0] = msg.getName();
                x[1] = "";
                titles.add(x);

            }

            // Call onRefreshComplete when the list has been refreshed.
            mAdapter.notifyDataSetChanged();
            // Hides the pull-to-refresh indicator once the rows reflect cats.
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
