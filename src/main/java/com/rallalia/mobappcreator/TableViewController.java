/*
 * Shows one section's feed as a pull-to-refresh list that can page in more items on scroll and
 * opens a detail screen for a tapped item. onCreate reads the section and category from the
 * intent, styles the window and action bar from the app config, builds the feed URL and picks a
 * layout by menu type. It then starts LoadViewTask, which reads the message list from ObjectCache
 * under "section_<pos>_cat_<cat>" or fetches and caches it, and calls drawActivity on the UI
 * thread. drawActivity shows a toast for an empty feed, jumps straight to the detail screen for a
 * single item, or else turns each message into a row in titles for TVCArrayAdapter. LoadNextPage
 * appends to the list and GetDataTask reloads it; both keep messages and titles index-aligned,
 * because taps read messages by row position.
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
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;

/**
 * This Activity is used to display a table of feed items
 */

public class TableViewController extends SherlockListActivity implements ISideNavigationCallback {
    /**
     * Item id of the map action, added only for map sections and matched in onOptionsItemSelected;
     * the home button is checked separately through android.R.id.home.
     */
    private static final int MAP_MENU_ID = 0;
    /**
     * Loaded feed items, in the same order as the rows in titles. LoadViewTask sets it,
     * LoadNextPage appends to it and GetDataTask replaces it.
     */
    private List<Message> messages;
    /**
     * Row data shared with the adapter. Each array holds five strings in this order: title,
     * plain-text description, thumbnail URL, extra info and full image URL.
     */
    private ArrayList<String[]> titles;
    private TVCArrayAdapter mAdapter;
    private ProgressDialog progressDialog;
    /**
     * Either the section's external feed URL or the API URL with its query string; LoadNextPage
     * builds page URLs by appending parameters to it.
     */
    String feedURL;
    /**
     * Index into appState's sections list, used for every per-section setting in this class.
     */
    int section_pos;
    /**
     * Parses message dates in the form yyyy-MM-dd HH:mm:ss; a date in any other form throws
     * ParseException, which is swallowed, so that row shows no age.
     */
    private SimpleDateFormat df;
    /**
     * Taken once in onCreate. Every "time ago" text, including those for later pages and
     * refreshes, is measured against this moment rather than the current clock.
     */
    private long current_time;
    /**
     * Shared by taps, the single-item path and GetDataTask, each of which overwrites it before
     * use.
     */
    private String extra_info;
    private Boolean showExtra;
    private MainConfig appState;
    /**
     * True while a next page is being fetched, so onScroll does not start a second LoadNextPage.
     */
    private Boolean loading;
    /**
     * "Load more" row, added as a list footer while a page loads and removed when it ends.
     */
    private LinearLayout footerView;
    /**
     * Category id from the intent; part of both the cache key and the feed query.
     */
    private String cat_id;
    /**
     * Set from the section subtype; map sections show distances instead of dates and get a map
     * action.
     */
    private Boolean is_map = false;
    private Boolean is_video = false;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    String progress_text;
    private PullToRefreshListView mPullRefreshListView;
    private FlyMediaPlayerView flmp;
    /**
     * Stores the feed on the device keyed by section and category, so reopening a section can skip
     * the network.
     */
    private ObjectCache oc;
    /**
     * Set only when the menu type is "4"; onBackPressed and onOptionsItemSelected touch it only
     * under the same check.
     */
    private SideNavigationView sideNavigationView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The intent must carry extras; "section_id", "section_pos" and "cat_id" are all read from
        // them.
        Bundle b = getIntent().getExtras();
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");
		
        appState = Utils.getAppConfig(this);
        
        current_time = System.currentTimeMillis();
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        
        // Config colors are stored without the leading '#', so it is added before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
        
        getSupportActionBar().setLogo(iconDraw);
        
        // An empty section color leaves just "#", which triggers the fallback to the app-wide
        // navigation bar color.
        String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        if(navBarColor.equals("#"))
        	navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        
        String title = appState.getWs().getSections().get(section_pos).getName();
        getSupportActionBar().setTitle(title);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Reports the opened section through an AsyncEventRegister task that runs apart from the
        // feed load.
        new AsyncEventRegister(this, "sectionID", section_id).execute();
        
        oc = new ObjectCache();
        
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        loading = false;
        
        // Subtype "map" or "video" decides which extras the rows and detail bundles carry.
        if (appState.getWs().getSections().get(section_pos).getSubtype().equals("map"))
            is_map = true;
        
        if (appState.getWs().getSections().get(section_pos).getSubtype().equals("video"))
        	is_video = true;
        
        // Thumbnail width asked of the server, scaled by Utils.getRelativeWidth from a base of
        // 120.
        int thumbWidth = Utils.getRelativeWidth(appState, 120, 1);
		
        // Query for the API feed: section, location, category, app token, user, hash and the two
        // image widths. For section "12" and category "3" it begins "?m=getFeed&secID=12&lat=…"
        // and includes "&catID=3".
        String params = "?m=getFeed&secID=" + section_id + "&lat=" + appState.getLat() + "&lng=" + appState.getLng() + 
                "&catID=" + cat_id + "&token=" + appState.getWs().getConfig().getToken() + "&user=" + appState.getUserUuid() + "&hash=" + appState.getHash() + "&imageWidth=" + appState.getDisplayWidth() + "&thumbWidth=" + thumbWidth;
        
        // The external feed is used only when the flag is "1" and its URL is non-empty; otherwise
        // the API URL is used.
        if(appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1") && !appState.getWs().getSections().get(section_pos).getUrlExternalFeed().equals(""))
        	feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        else
        	feedURL = "https://admin.example/api/v3/" + params;
        
        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
        
        // Menu type "0" uses the layout with a tab bar; any other type uses the plain layout, and
        // type "4" adds the side navigation menu on top of it.
        if(appState.getWs().getConfig().getMenuType().equals("0")) {
        	setContentView(R.layout.tvc_header_footer_tab);
        	TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        	TabMenu tbm = new TabMenu(this, appState, mTabHost);
		    tbm.setupViews(section_pos);
		        
        }
        else {
        	setContentView(R.layout.tvc_header_footer);
        	
        	if(appState.getWs().getConfig().getMenuType().equals("4")) {
        		Utils.getHomeAndUpIndicator(TableViewController.this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
        		this.sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                this.sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // Row height from config must parse as an int; it is scaled by
                // Utils.getRelativeHeight before use.
                this.sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                // Font size is parsed as a float and truncated, so "14.5" becomes 14.
                this.sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), (int) (1.0f * Float.valueOf(appState.getWs().getConfig().getMenuFontSize())));
                this.sideNavigationView.setMenuClickCallback(this);
        	}
        }
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16 on; older devices take the older setBackgroundDrawable
        // call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	main_view.setBackground(backgroundDraw);
        }
        else {
        	main_view.setBackgroundDrawable(backgroundDraw);
        }
        // The mini player is shown before the feed load begins.
        showFlyPlayer();
        // Must run after setContentView, since drawActivity looks up views by id in this layout.
        new LoadViewTask().execute();
        
    }

    /**
     * Shows the loaded messages as a list, or opens the detail view directly
     * when there is only a single message.
     */
    
    private void drawActivity() {
    	
    	// a feed that could not be loaded (null) shows as an empty one
    	if(messages == null) {
    		messages = new ArrayList<Message>();
    	}
    	// The list never gets an adapter in this case, so the screen stays empty once the toast
    	// shows.
    	if(messages.size() <= 0) {
    		Toast.makeText(TableViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
    		progressDialog.dismiss();
        }
        else if(messages.size() == 1 && appState.getWs().getSections().get(section_pos).getDisableOpenDetailsAutomatically().equals("0")) {
			// Mimics a tap on list position 1, which the tap handler maps to messages index 0.
			int position = 1;
			
			String title = messages.get(0).getTitle();
            String html_data = messages.get(0).getDescription();
            String imgUrl = messages.get(0).getMediaContent();
            String guid = messages.get(0).getGuid();
            int msg_pos = position - 1;
            Bundle b = new Bundle();
            b.putString("html_data", html_data);
            b.putString("title", title);
            b.putString("img_url", imgUrl);
            b.putInt("section_pos", section_pos);
            b.putInt("msg_pos", msg_pos);
            b.putBoolean("isMap", is_map);
            b.putBoolean("isVideo", is_video);
            b.putString("guid", guid);
                	
            if (is_map) {
                if (messages.get(0).getDistance() != null) {
                	// Distance is a kilometre string truncated to whole km; below 1 km it is shown
                	// in metres. "2.7" gives "2km", "0.35" gives "350m".
                	int dist = (int) Float.parseFloat(messages.get(0).getDistance());
                	String unit = "km";
                	if (dist == 0) {
                		dist = (int) (Float.parseFloat(messages.get(0).getDistance()) * 1000);
                		unit = "m";
                	}
                    extra_info = messages.get(0).getAddress() + " (" + dist + unit + ")";
                    b.putString("extraInfo", extra_info);
                }
            }
            else {
                Date pubDate = null;
                try {
                    pubDate = df.parse(messages.get(0).getDate());
                } catch (ParseException e) {
                }
                if (pubDate != null) {
                    // Age in seconds, cast to int for Utils.getTimeAsString.
                    long post_time = (current_time - pubDate.getTime()) / 1000;

                    extra_info = Utils.getTimeAsString(TableViewController.this, (int) post_time, true);
                    b.putString("extraInfo", extra_info);
                }
            }
            if (is_video)
            {
            	// The video id is the "v" query parameter of the media URL, so a URL ending in
            	// "?v=abc123" yields "abc123"; without that parameter it is null.
            	Uri uri = Uri.parse(messages.get(0).getMedia());
            	String vidImg = messages.get(0).getMediaContent();
            	String vidId = uri.getQueryParameter("v");
            	
                b.putString("videoId", vidId);
                b.putString("videoImage", vidImg);
            }
            // One-entry lists under the same keys the map screen uses, so DetailActivity can plot
            // this single item.
            ArrayList<String> map_data_lng = new ArrayList<String>(1);
            ArrayList<String> map_data_lat = new ArrayList<String>(1);
            ArrayList<String> map_data_address = new ArrayList<String>(1);
            ArrayList<String> map_data_title = new ArrayList<String>(1);
            
            map_data_lng.add(messages.get(msg_pos).getLng());
            map_data_lat.add(messages.get(msg_pos).getLat());
            map_data_address.add(messages.get(msg_pos).getAddress());
            map_data_title.add(messages.get(msg_pos).getTitle());
            
            b.putStringArrayList("map_data_address", map_data_address);
            b.putStringArrayList("map_data_lng", map_data_lng);
            b.putStringArrayList("map_data_lat", map_data_lat);
            b.putStringArrayList("map_data_title", map_data_title);
            
            Intent i = new Intent(TableViewController.this, DetailActivity.class);
            i.putExtras(b);
            progressDialog.dismiss();
            startActivity(i);
            overridePendingTransition(0, 0);
            // Finishing removes this screen, so going back from the detail view skips the one-item
            // list.
            finish();
        }
    	else {
	    	
	        Resources r = getResources();
	        // The header image appears only when the section names one, and its click handler only
	        // when a link is set too.
	        if (appState.getWs().getSections().get(section_pos).getHeader() != null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")) {
	        	ImageView headerImage = (ImageView) findViewById(R.id.header_img);
	        	
	        	// Height is configured in dp and turned into pixels; "50" at density 2.0 becomes
	        	// 100 px.
	        	headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics()); 
	        	
	        			
	        	// R.drawable.pixel is shown while the image downloads.
	        	UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);
	        	
	        	if (appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
			        headerImage.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	if(appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
			            		String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
			            		String url = "ytv://" + separated[1];
			            		Intent lVideoIntent = new Intent(null, Uri.parse(url), TableViewController.this, OpenYouTubePlayerActivity.class);
			            		startActivity(lVideoIntent);
			            	}
			            	else {
				                Intent i = new Intent(TableViewController.this, WebBrowserView.class);
				                Bundle b = new Bundle();
				                b.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
				                i.putExtras(b);
				                startActivity(i);
			                }
			            }
			        });
		        }
        	}
	        // Footer image, set up the same way as the header.
	        if (appState.getWs().getSections().get(section_pos).getFooter() != null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")) {
	        	ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
	        	footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());        			
	        	UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);
	        	if (appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
			        footerImage.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	if(appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
			            		String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
			            		String url = "ytv://" + separated[1];
			            		Intent lVideoIntent = new Intent(null, Uri.parse(url), TableViewController.this, OpenYouTubePlayerActivity.class);
			            		startActivity(lVideoIntent);			            		
			            	}
			            	else {
				                Intent i = new Intent(TableViewController.this, WebBrowserView.class);
				                Bundle b = new Bundle();
				                b.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
				                i.putExtras(b);
				                startActivity(i);
			                }
			            }
			        });
		        }
	        }
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    // Inflated once and reused for each page load as a footer row.
		    footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);
	        
	        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
	        
	        // Row positions are one higher than message indexes because the pull-to-refresh list
	        // puts a header row first, so position 1 reads messages[0].
	        mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView parent, final View view, int position, long id) {
		            String title = messages.get(position - 1).getTitle();
		            String html_data = messages.get(position - 1).getDescription();
		            String img_url = messages.get(position - 1).getMediaContent();
		            String guid = messages.get(position - 1).getGuid();
		            int msg_pos = position - 1;
		            Bundle b = new Bundle();
		            b.putString("html_data", html_data);
		            b.putString("title", title);
		            b.putString("img_url", img_url);
		            b.putInt("section_pos", section_pos);
		            b.putInt("msg_pos", msg_pos);
		            b.putBoolean("isMap", is_map);
		            b.putBoolean("isVideo", is_video);
		            b.putString("guid", guid);
                        
		            if (is_map) {
		                if (messages.get(position - 1).getDistance() != null) {
		                	int dist = (int) Float.parseFloat(messages.get(position - 1).getDistance());
		                	String unit = "km";
		                	if (dist == 0) {
		                		dist = (int) (Float.parseFloat(messages.get(position - 1).getDistance()) * 1000);
		                		unit = "m";
		                	}
		                    extra_info = messages.get(position - 1).getAddress() + " (" + dist + unit + ")";
		                    b.putString("extraInfo", extra_info);
		                }
		            }
		            else {
		                Date pubDate = null;
		                try {
		                    pubDate = df.parse(messages.get(position - 1).getDate());
		                } catch (ParseException e) {
		                }
		                if (pubDate != null) {
			                // Milliseconds here, turned into seconds just below.
			                long post_time = current_time - pubDate.getTime();

			                extra_info = Utils.getTimeAsString(TableViewController.this, (int) (post_time / 1000), true);
			                b.putString("extraInfo", extra_info);
		                }
		            }
		            if (is_video)
		            {
		            	Uri uri = Uri.parse(messages.get(position - 1).getMedia());
		            	String vidImg = messages.get(position - 1).getMediaContent();
		            	String vidId = uri.getQueryParameter("v");
		            	
		                b.putString("videoId", vidId);
		                b.putString("videoImage", vidImg);
		            }
		            ArrayList<String> map_data_lng = new ArrayList<String>(1);
		            ArrayList<String> map_data_lat = new ArrayList<String>(1);
		            ArrayList<String> map_data_address = new ArrayList<String>(1);
		            ArrayList<String> map_data_title = new ArrayList<String>(1);
		            
		            map_data_lng.add(messages.get(msg_pos).getLng());
		            map_data_lat.add(messages.get(msg_pos).getLat());
		            map_data_address.add(messages.get(msg_pos).getAddress());
		            map_data_title.add(messages.get(msg_pos).getTitle());
		            
		            b.putStringArrayList("map_data_address", map_data_address);
		            b.putStringArrayList("map_data_lng", map_data_lng);
		            b.putStringArrayList("map_data_lat", map_data_lat);
		            b.putStringArrayList("map_data_title", map_data_title);
		            
		            Intent i = new Intent(TableViewController.this, DetailActivity.class);
		            i.putExtras(b);
		            startActivity(i);
			    }
	        });
	        
	        // A pull stamps the label with the current date and time and then reloads the feed
	        // through GetDataTask.
	        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			        mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
			        new GetDataTask().execute();
			    }});
			        
	        showExtra = true;
	        
	        ListView actualListView = mPullRefreshListView.getRefreshableView();    
	        actualListView.setDivider(null);
	        titles = new ArrayList<String[]>();
	        // One row per message, built the same way as in LoadNextPage and GetDataTask.
	        for (Message msg : messages) { 
	            String img_thumb_url = msg.getMediaThumb();
	            String img_url = msg.getMediaContent();
	            String extra_info = "";
	            if (showExtra)
	            {
	            	if (is_map) {
	            		if (msg.getDistance() != null) {
	            			int dist = (int) Float.parseFloat(msg.getDistance());
	            			String unit = "km";
	            			if (dist == 0) {
	            				dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
		                		unit = "m";
		                	}
	            			
	            			extra_info = msg.getAddress() + " (" + dist + unit + ")";
	            		}
	            	}
	            	else {
	                    Date pubDate = null;
	                    try {
	                        pubDate = df.parse(msg.getDate());
	                    } catch (ParseException e) {
	                    }
	                    if (pubDate != null) {
		                    long post_time = current_time - pubDate.getTime();
	                    
		                    extra_info = Utils.getTimeAsString(this, (int) (post_time / 1000), true);
	                    }
	            	}
	            }
	            // Image tags are stripped before the HTML is turned into text, then newlines
	            // become spaces so the preview reads as one line.
	            String[] f = { msg.getTitle(), Html.fromHtml( msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url };
	            titles.add(f);
	        }

	        // The adapter works on titles itself, so the tasks change that list and call
	        // notifyDataSetChanged rather than making a new adapter.
	        mAdapter = new TVCArrayAdapter(this, titles, section_pos);
	        
	        actualListView.setAdapter(mAdapter);
	        actualListView.setScrollingCacheEnabled(false);
	        actualListView.setOnScrollListener(new AbsListView.OnScrollListener() { 
	        	public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	}
	        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        		// True once the last row of the list is on screen.
	        		boolean lastItem = firstVisibleItem + visibleItemCount == totalItemCount ? true : false;
	        		// The wrapped adapter counts extra header and footer rows beside the messages,
	        		// and two are taken off. If the rest is a whole multiple of the section's
	        		// maxRows, the last page was full and more may exist: 20 rows plus 2 gives 20
	        		// % 10 == 0 with maxRows 10, while 17 rows stops paging. maxRows must parse to
	        		// a nonzero int.
	        		boolean items_left = ((mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 2) % Integer.parseInt(appState.getWs().getSections().get(section_pos).getMaxRows())) == 0 ? true : false;
	        		if (!loading && lastItem && items_left) {
	        			loading = true;
	        			// The footer is added before the task starts, which is why LoadNextPage
	        			// takes off one more row when counting.
	        			mPullRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
	        			new LoadNextPage().execute("");
	        		}
	        	}
	        });
	        
	        progressDialog.dismiss();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The map action is added only for map sections; returning true lets the menu show.
        if (is_map) {
            menu.add(0, MAP_MENU_ID, 0, R.string.map)
                    .setIcon(R.drawable.ic_maps)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
	public void onSideNavigationItemClick(int itemId) {
    	// Choosing a "RadioVC" section plays it in the mini player here. Any other section opens
    	// through ModuleLauncher with CLEAR_TOP, and this screen finishes.
    	if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
        	appState.setMpSection(itemId);
        	startFlyPlayer(0);
        }
        else {
	        Intent intent = new Intent(TableViewController.this, ModuleLauncher.class);
	        intent.putExtra("section_pos", itemId);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        overridePendingTransition(0, 0);
	        finish();
        }
	}
    
    /**
     * Finds the player view on first use, then re-initialises it, forces play at the given song
     * index and toggles it.
     */
    public void startFlyPlayer(int curSong) {
    	if (flmp == null)
    		flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
    	flmp.initPlayer();
    	flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
    
    /**
     * Acts only when a media section is set (not -1) and the player view has not been found yet,
     * so later calls do nothing.
     */
    public void showFlyPlayer() {
    	if(appState.getMpSection() != -1) {
    		if (flmp == null) {
	    		flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
	    		flmp.initPlayer();
	    		flmp.showMinifiedPlayer();
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// With the side menu open, back closes it instead of leaving the screen.
    	if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown())
        		sideNavigationView.hideMenu();
    	else
    		super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the side menu for menu type "4" and otherwise acts as back.
        if (item.getItemId() == android.R.id.home) {
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
            	//Toggle Sidemenu
            	sideNavigationView.toggleMenu();
            }
            else {
            	//Go back
                onBackPressed();
            }
        }

        // Collects every loaded message, later pages included, into four parallel lists in which
        // the same index means the same message.
        if (item.getItemId() == MAP_MENU_ID) {
        	Bundle b = new Bundle();
            b.putString("title", getResources().getString(R.string.map));
        	ArrayList<String> map_data_lng = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_lat = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_address = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_title = new ArrayList<String>(messages.size());
            
            for (Message msg : messages)
                map_data_lng.add(msg.getLng());
            for (Message msg : messages)
                map_data_lat.add(msg.getLat());
            for (Message msg : messages)
                map_data_address.add(msg.getAddress());
            for(Message msg : messages)
                map_data_title.add(msg.getTitle());
            
            b.putStringArrayList("map_data_address", map_data_address);
            b.putStringArrayList("map_data_lng", map_data_lng);
            b.putStringArrayList("map_data_lat", map_data_lat);
            b.putStringArrayList("map_data_title", map_data_title);
            
        	Intent mapIntent = new Intent(TableViewController.this, MapViewController.class);
        	mapIntent.putExtras(b);
            TableViewController.this.startActivity(mapIntent);
        }
       // Returns true for every item, handled or not.
       return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // When the app comes back from the background, the config is fetched again in an
        // AsyncConfRetrieve task.
        if(appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
        // Paired with startActivityTransitionTimer in onPause.
        appState.stopActivityTransitionTimer();
        // If the player view was never found, showFlyPlayer gets another chance; otherwise the
        // mini player is shown again.
        if(flmp == null)
            showFlyPlayer();
        else
            flmp.showMinifiedPlayer();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        // Hidden on pause and shown again in onResume.
        if(flmp != null)
       		flmp.hidePlayer();
    }

    @Override
    protected void onDestroy() {
        // a feed still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    /**
     * Shows the progress dialog on the UI thread, loads messages in the background, then calls
     * drawActivity on the UI thread.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        //Before running code in separate thread
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TableViewController.this);
            progressDialog.setMessage(progress_text);
            // Back can dismiss the dialog, but the task keeps running and drawActivity still runs
            // when it ends.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        //The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... params) {
        // Locks on the task instance itself.
        synchronized(this) {
            try {
            	// Cache read first; a read error is ignored and leaves messages null, which leads
            	// to a network load.
            	messages = (List<Message>) oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
	        }
            // The network is used only with no cached list, so a cached feed stays on screen until
            // a pull-to-refresh replaces it.
            if (messages == null) {
	            messages = Utils.loadFeed(feedURL);
	            try {
	            	oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
	            } catch (IOException e) {
				}
            }
            return null;
        }
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	// Runs on the UI thread once messages is set, null or not.
        	drawActivity();
        }
    }
    
    /**
     * Fetches the next page after the rows already shown and appends it to both messages and
     * titles.
     */
    private class LoadNextPage extends AsyncTask<String, Void, String> {
    	private List<Message> new_messages;
    	@Override
    	protected String doInBackground(String... params) {
    		// The footer added just before raises the wrapped count by one, so three extra rows
    		// come off: 20 message rows show as 23 and give "&count=20".
    		String newFeedURL = feedURL + "&more=1&count=" + (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 3);
    		new_messages = Utils.loadFeed(newFeedURL);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    	
    		// An empty or failed page ends paging: the footer is removed and loading stays set,
    		// because the row count is still a multiple of maxRows and onScroll would ask again
    		// and again.
    		if (new_messages == null || new_messages.size() <= 0) {
    			mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
    		}
    		else {
	    		// Adding to messages and titles in the same order keeps row position minus 1
	    		// pointing at the right message.
	    		for (Message msg : new_messages) {
	    			messages.add(msg);
	                String img_thumb_url = msg.getMediaThumb();
	                String img_url = msg.getMediaContent();
	                String extra_info = "";
	                if (showExtra) {
	                	if (is_map) {
	                		if (msg.getDistance() != null) {
	                			int dist = (int) Float.parseFloat(msg.getDistance());
	                			String unit = "km";
	                			if (dist == 0) {
	                				dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
			                		unit = "m";
			                	}
	                			
	                			extra_info = msg.getAddress() + " (" + dist + unit + ")";
	                		}
	                	}
	                	else {
		                    Date pubDate = null;
		                    try {
		                        pubDate = df.parse(msg.getDate());
		                    } catch (ParseException e) {
		                    }
		                    if (pubDate != null) {
			                    long post_time = current_time - pubDate.getTime();
			                    extra_info = Utils.getTimeAsString(TableViewController.this, (int) (post_time / 1000), true);
		                    }
	                	}
	                }
	                String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url};
	                titles.add(f);
	    		}
	    		mAdapter.notifyDataSetChanged();
	    		// Ends any pull-to-refresh animation the list may be showing.
	    		mPullRefreshListView.onRefreshComplete();
	    		mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
	    		// Clearing the flag lets onScroll ask for the following page.
	    		loading = false;
    		}
    	}
    }
    
    /**
     * Reloads the first page of the feed in the background and writes it to the cache, so the next
     * visit to this section opens with the new list.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
    	private List<Message> new_messages;
    	@Override
    	protected Void doInBackground(Void... params) {
    		new_messages = Utils.loadFeed(feedURL);
    		try {
    			oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, new_messages);
    		} catch (IOException e) {
			}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		// The new feed replaces the one taps read here, on the UI thread; a failed reload
    		// keeps the rows shown. The rows are rebuilt in place in the same list the adapter
    		// holds, so notifyDataSetChanged is enough and no new adapter is needed.
    		if (new_messages != null) {
    			messages = new_messages;
    		}
    		// Rows are rebuilt from messages, which still holds the old list when the reload
    		// failed.
    		titles.clear();
    		
    		for (Message msg : messages) {
	            String img_thumb_url = msg.getMediaThumb();
	            String img_url = msg.getMediaContent();
	            // Writes the shared field rather than a local, so it ends up holding the last
	            // row's text.
	            extra_info = "";
	            if (showExtra) {
		            if (is_map) {
		            	if (msg.getDistance() != null) {
		            		int dist = (int) Float.parseFloat(msg.getDistance());
		            		String unit = "km";
		            		if (dist == 0) {
		            			dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
		            			unit = "m";
		            		}
		            		extra_info = msg.getAddress() + " (" + dist + unit + ")";
		            	}
		        	}
		            else {
			            Date pubDate = null;
			            try {
			                pubDate = df.parse(msg.getDate());
			            } catch (ParseException e) {
			            }
			            if (pubDate != null) {
				            long post_time = current_time - pubDate.getTime();
			
				            extra_info = Utils.getTimeAsString(TableViewController.this, (int) (post_time / 1000), true);
			            }
		            }
	            }
	            String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url};
	            titles.add(f);
    		}
    		mAdapter.notifyDataSetChanged();
    		mPullRefreshListView.onRefreshComplete();
    		// back at the first page, so paging may start again
    		loading = false;
    	}
    }
}
