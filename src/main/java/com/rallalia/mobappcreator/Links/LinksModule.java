/*
 * Shows one app section's feed as a pull-to-refresh list of link rows, styled from the app config
 * held in MainConfig. onCreate reads the section from the Intent, styles the action bar, builds
 * feedURL, picks a layout by menu type and starts LoadViewTask. That task reads the feed from the
 * ObjectCache or the API, and drawActivity then builds the header and footer images, the row tap
 * handler and the rows. The fields messages and titles are shared by all tasks and always hold the
 * same items in the same order. Scrolling to the bottom appends a page through LoadNextPage, and a
 * pull runs GetDataTask, which reloads the feed and rewrites the cache.
 */
package com.rallalia.mobappcreator.Links;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.JSONSections;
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

/**
 * Activity for one section's link list; it is also the side menu's click callback when the menu
 * type is "4".
 */
public class LinksModule extends SherlockListActivity implements ISideNavigationCallback {
	/**
	 * Found in drawActivity; its inner ListView carries the rows, and row taps and paging both
	 * read through it.
	 */
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Feed items behind the rows, read by taps on the UI thread and replaced or extended only in
	 * onPostExecute or drawActivity.
	 */
	private List<Message> messages;
	/**
	 * Built once in drawActivity over titles, so later changes go through titles followed by
	 * notifyDataSetChanged.
	 */
	private LinkArrayAdapter mAdapter;
	/**
	 * Created in LoadViewTask.onPreExecute and dismissed at the end of drawActivity or in
	 * onDestroy.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Base feed URL with all query parameters; paging appends "&more=1&count=" to it, and refresh
	 * uses it unchanged.
	 */
	private String feedURL;
	private ObjectCache oc;
	/**
	 * One {title, plain description, image URL} array per message, in message order; the adapter
	 * holds this list object.
	 */
	private ArrayList<String[]> titles;
	/**
	 * True while a page request runs; the scroll listener starts no new page while it is set.
	 */
	private Boolean loading;
	private MainConfig appState;
	/**
	 * The "load more" row, attached to the list only while a page request runs.
	 */
	private LinearLayout footerView;
	private String progress_text;
	/**
	 * Index into the config's section list, used for colors, texts, images, paging size and the
	 * cache key.
	 */
	private int section_pos;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private SideNavigationView sideNavigationView;
	/**
	 * Floating player view, looked up lazily the first time it is needed.
	 */
	private FlyMediaPlayerView flmp;
	/**
	 * Together with section_pos it forms the cache key, e.g. "section_3_cat_7".
	 */
	private String cat_id;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /**
         * Retrieve section ID from Intent
         */
        Bundle b = getIntent().getExtras();
        // section_id goes to the API and the visit event; section_pos picks the section's config
        // entry.
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");
        
        //Load Global App State between activities.
        appState = Utils.getAppConfig(this);
        
        // The app icon becomes the action bar logo.
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));	// Draw Icon
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
         
        // Config colors are stored without "#", so it is prefixed before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
       
        
        getSupportActionBar().setLogo(iconDraw);
        
       	// An empty section color yields just "#", and the check below then falls back to the
       	// app-wide color; e.g. "" gives "#", then config "336699" gives "#336699".
       	String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
    	if(navBarColor.equals("#")){
    		navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
    	}
    	
    	
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
    	
    	
    	String title = appState.getWs().getSections().get(section_pos).getName();
    	getSupportActionBar().setTitle(title);
    			
        
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	// Records a visit to this section in the background.
    	new AsyncEventRegister(this, "sectionID", section_id).execute();
                   
        oc = new ObjectCache();
        // Starts false so the first scroll to the bottom can request a page.
        loading = false;
        
        //create the constructed parameter list to send to the api for this feed.
        int thumbWidth = Utils.getRelativeWidth(appState, 30, 1);
        // The query carries the section, location, category, token, user, hash, screen width and a
        // thumbnail width scaled from 30.
        String params = "?m=getFeed&secID="+section_id+"&lat="+appState.getLat()+"&lng="+appState.getLng()+"&catID="+cat_id+"&token="+appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid()+"&hash="+appState.getHash()+"&imageWidth="+appState.getDisplayWidth()+"&thumbWidth="+thumbWidth;
        // Every feed request built from this value goes to the v3 endpoint.
        feedURL = "https://admin.example/api/v3/" + params;
        // Section text shown in the progress dialog while the first load runs.
        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage(); 
        
        // Choose the layout depending on the menu type
        if(appState.getWs().getConfig().getMenuType().equals("0")){
        	// Menu type "0" uses the tab layout with a tab bar for this section; other types use
        	// the plain header and footer layout.
        	setContentView(R.layout.tvc_header_footer_tab);
            TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
        	setContentView(R.layout.tvc_header_footer);
        	
        	// Menu type "4" swaps the up arrow for a menu icon and fills the side menu from the
        	// config.
        	if(appState.getWs().getConfig().getMenuType().equals("4")){
        		Utils.getHomeAndUpIndicator(
        				getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
                sideNavigationView = ((SideNavigationView) findViewById(R.id.side_navigation_view));
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The configured row height is a number string, scaled by getRelativeHeight before
                // use.
                sideNavigationView.setRowHeight(
                		Utils.getRelativeHeight(
                				appState, 
                				Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1
                				)
                		);
                sideNavigationView.setFontSpecs(
                		appState.getWs().getConfig().getMenuFont(),
                		Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), 
                		(int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1)
                		);
                // Taps in the side menu come back to onSideNavigationItemClick.
                sideNavigationView.setMenuClickCallback(this);
        	}
        }

        RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
        // setBackground exists from API 16; older versions use the older setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16) main_view.setBackground(backgroundDraw);
        else main_view.setBackgroundDrawable(backgroundDraw);
        
        // The mini player is shown before the feed loads.
        showFlyPlayer();        
        
       // The list is drawn only when this task finishes, in its onPostExecute.
       new LoadViewTask().execute();              
	}
	    
		
	/**
	 * Runs on the UI thread after LoadViewTask has filled messages; it wires the whole page and
	 * ends by dismissing the dialog.
	 */
	private void drawActivity(){
     
		// An empty feed, or one that could not be loaded (null), still draws the page; the toast is
		// the only notice, and the list below simply shows no rows.
		if(messages == null){
			messages = new ArrayList<Message>();
		}
		if(messages.size() <= 0){
        	Toast.makeText(this, R.string.no_items_found, Toast.LENGTH_LONG).show();
        }
		
		Resources r = getResources();
		
		// The header image is used only when the section names one; its height is given in dp and
		// converted to pixels.
		if(appState.getWs().getSections().get(section_pos).getHeader() != null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")){
        	ImageView headerImage = (ImageView) findViewById(R.id.header_img);
        	headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics());
  	  		UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);
               
  	  		if (appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")){            			
                headerImage.setOnClickListener(new View.OnClickListener(){ 	
            		public void onClick(View v) {
            			if(appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")){
            				String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
            				String url = "ytv://"+separated[1];
		      				Intent lVideoIntent = new Intent(null, Uri.parse(url), LinksModule.this , OpenYouTubePlayerActivity.class);
		      		        startActivity(lVideoIntent);
            			} else {
            				// Any other header link opens in the in-app browser.
            				Intent i = new Intent( LinksModule.this,  WebBrowserView.class);
	            			Bundle b = new Bundle();
	            			b.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
	            			i.putExtras(b);                      
	                		startActivity(i);
            			}
            		}
                });
            }
    	}
        
        // The footer image follows the same rules as the header image.
        if(appState.getWs().getSections().get(section_pos).getFooter() != null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")){
        	ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
        	footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());
        	
            UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);
               
            if (appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")){            			
                footerImage.setOnClickListener(new View.OnClickListener(){ 	
            		public void onClick(View v) {
            			if(appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")){
            				String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
            				String url = "ytv://"+separated[1];
		      				Intent lVideoIntent = new Intent(null, Uri.parse(url), LinksModule.this , OpenYouTubePlayerActivity.class);
		      		        startActivity(lVideoIntent);
            			} else {
	            			Intent i = new Intent( LinksModule.this,  WebBrowserView.class);
	            			Bundle b = new Bundle();
	            			b.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
	            			i.putExtras(b);                      
	                		startActivity(i);
            			}
            		}
                });
            }
        }
        
        
        //footer load more view
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because paging adds it to and removes it from the list.
        footerView =  (LinearLayout)inflater.inflate(R.layout.footer_load_more, null, false);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        
        // Tapping a row acts on the scheme at the start of its message description.
        mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	// Position 0 belongs to the pull-to-refresh header row, so the message index is
            	// position minus one.
            	String data = messages.get(position-1).getDescription();
            	String guid = messages.get(position-1).getGuid();
            	// Each tap is recorded with the item's guid before its action runs.
            	new AsyncEventRegister(LinksModule.this, "itemID", guid).execute();
            	Bundle b = new Bundle();

    			/**
    			 * Check for built in send to SMS
    			 */
    			String sms_pattern = "^sms:(.*)";
    			String mailto_pattern = "^mailto:(.*)";
    			String tel_pattern = "^tel:(.*)";
    			String web_pattern = "^web:(.*)";
    			// Checks run in order sms, mailto, tel, web; a description matching none of them
    			// does nothing on tap.
    			if(data.matches(sms_pattern)){
    				// The text after "sms:" is split on "&". The part before the first "&" is the
    				// number and the part after it is the message body. Example: "sms:555&hi"
    				// sends "hi" to 555. Text with no "&" leaves only one part: no body.
    				String data_parts[] = data.replaceAll(sms_pattern, "$1").split("&");
    				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+data_parts[0]));
    				if (data_parts.length > 1) i.putExtra("sms_body", data_parts[1]);
    				// Request code 1 makes onActivityResult send the user back to the first
    				// section under tab or side menus.
    				startActivityForResult(i, 1);
    			} 
    			
    			/**
    			 * Check for built in send email
    			 */
    			else if(data.matches(mailto_pattern)){
    				// The text after "mailto:" is split on "&" into address, subject and body, in
    				// that order. Example: "mailto:a@b&Hello&Text" gives three parts. A missing
    				// subject or body is left out.
    				String data_parts[] = data.replaceAll(mailto_pattern, "$1").split("&");
    				Intent i = new Intent(android.content.Intent.ACTION_SEND);  
    		                i.setType("text/plain");  
    		                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { data_parts[0] });  
    		                if (data_parts.length > 1) i.putExtra(android.content.Intent.EXTRA_SUBJECT, data_parts[1]);  
    		                if (data_parts.length > 2) i.putExtra(android.content.Intent.EXTRA_TEXT, data_parts[2]);   
    		        startActivityForResult(Intent.createChooser(i, ""), 1); 
    			} 
    			
    			/**
    			 * Check for built in dial phone number
    			 */
    			else if(data.matches(tel_pattern)){
    				// ACTION_CALL with the full "tel:" URI places the call directly, without a
    				// dialer step.
    				Intent i = new Intent("android.intent.action.CALL");
    				i.setData(Uri.parse(data));
    				startActivityForResult(i, 1);
    			} 
    			
    			/**
    			 * Check for built in web browser
    			 */
    			else if(data.matches(web_pattern)){
    				String type_data = data.replaceAll(web_pattern, "$1");
    				Intent i = new Intent( LinksModule.this,  WebBrowserView.class);
        			b.putString("html_url", type_data);
        			i.putExtras(b);                      
            		startActivity(i);
    			}
            } 
        });        

        
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The refresh header shows when the pull happened, with abbreviated date and time.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mPullRefreshListView.setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                new GetDataTask().execute();
            }
        });
        

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setDivider(null);
        
        titles = new ArrayList<String[]>();
        for(Message msg : messages){
        	String img_url = msg.getMediaContent();
        	// Description text loses img tags, is turned from HTML into plain text and becomes one
        	// line; e.g. "<p>a<br>b</p>" becomes "a b" or similar with spaces.
        	String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n"," "), img_url};
        	titles.add(f);
        }
        
        mAdapter = new LinkArrayAdapter(this, titles);
        actualListView.setAdapter(mAdapter);
        // Scroll callbacks drive paging, so each scroll checks for the end of the list.
        actualListView.setScrollingCacheEnabled(false);
        actualListView.setOnScrollListener(new AbsListView.OnScrollListener(){
        	
			@Override
			public void onScrollStateChanged(
					AbsListView arg0, int arg1) {
				
			}
        	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean lastItem = false;
	            int count;
	            // True once the visible window reaches the last row, footer and header rows
	            // included.
	            if(firstVisibleItem + visibleItemCount == totalItemCount) lastItem = true;
	            count = mPullRefreshListView.getRefreshableView().getAdapter().getCount()-2;
	            // Pages only when the row count minus two is a multiple of maxRows; e.g. maxRows
	            // 10 and 12 adapter rows give 10 % 10 = 0, so a page loads, while 17 rows give 5
	            // and no more pages.
	            int max = count%Integer.parseInt(appState.getWs().getSections().get(section_pos).getMaxRows());
	            boolean max_match = max == 0;
	            // The loading flag stops repeated scroll events from starting more than one page
	            // request. LoadNextPage clears it when a page came, a pull to refresh otherwise.
	            if(!loading && lastItem && max_match){
	            	loading = true;
	            	// The footer is added before the task starts, so LoadNextPage sees one extra
	            	// row in the count.
	            	mPullRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
	            	new LoadNextPage().execute("");
	            }
			}	
        });
               
        // Drawing is finished, so the dialog from LoadViewTask.onPreExecute can close.
        progressDialog.dismiss();
		
	}
        
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          
    	// Only returns from the sms, mailto and tel actions use request code 1.
    	if (requestCode == 1){
    		if(appState.getWs().getConfig().getMenuType().equals("0") || appState.getWs().getConfig().getMenuType().equals("4")){
    			Intent intent = new Intent(this, ModuleLauncher.class);
    			Bundle bundle = new Bundle();
    			bundle.putInt("section_pos", 0);
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    	}
          
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the side menu for menu type "4" and acts as back otherwise.
        if (item.getItemId() == android.R.id.home) {
        	if(appState.getWs().getConfig().getMenuType().equals("4")){
    			sideNavigationView.toggleMenu();
    		} else {
    			onBackPressed();
    		}
        } 
        // Every menu item counts as handled.
        return true;
    }
    
    
    /*
     * Grab the next page from the api
     * This happens with endless scroll
     */
    private class LoadNextPage extends AsyncTask<String, Void, String> {           
    	private List<Message> new_messages;

		@Override
        protected String doInBackground(String... arg0) {
        	// Subtracts three, one more than the scroll check, because the load-more footer is now
        	// attached; e.g. 10 items with two extra rows plus the footer give 13, sending
        	// count=10.
        	String newFeedURL = feedURL + "&more=1&count=" + (mPullRefreshListView.getRefreshableView().getAdapter().getCount()-3);
        	// Runs off the UI thread; the lists are changed only in onPostExecute.
        	new_messages = Utils.loadFeed(newFeedURL);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// An empty or failed page removes the footer and keeps the flag set: the item count does
        	// not change, so the same modulo check would match again on every scroll to the bottom.
        	if(new_messages == null || new_messages.size() <= 0){
        		mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
            } else {
            	for(Message msg : new_messages){
                	// Each new item goes to both lists in the same order so rows and taps stay
                	// aligned.
                	messages.add(msg);
                	String img_url = msg.getMediaContent();
                	String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n"," "), img_url};
                	titles.add(f);
                }
                mAdapter.notifyDataSetChanged();
                
                // Call onRefreshComplete when the list has been refreshed.
                mPullRefreshListView.onRefreshComplete();
                mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
                // Clearing the flag lets the next scroll to the bottom fetch another page.
                loading = false;
            }
        }
    }
	
    /*
     * Async task to perform when we first load the page
     */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void>{
	           LoadViewTask() {}
	           @Override
	           protected void onPreExecute() {
	        	   // Cancelling the dialog hides it but does not stop the load.
	        	   progressDialog =  new ProgressDialog( LinksModule.this);
	        	   progressDialog.setMessage(progress_text);
	        	   progressDialog.setCancelable(true);
	        	   progressDialog.setIndeterminate(false);
	        	   progressDialog.show();
	           }
			@Override
			protected Void doInBackground(Void... params) {
				synchronized (this) {
		               try {
		            	// The cached list for this section and category is tried first; read
		            	// failures leave messages null.
		            	messages = (List<Message>)oc.readObject(getApplicationContext(), "section_" + section_pos +"_cat_"+cat_id);
		               } catch (IOException e) {
		            	//no-op
		               } catch (ClassNotFoundException e) {
						//no-op
					}
		               // If no cache, retrieve data from api
		               if(messages == null){
		            	  // Fetched only on a cache miss; the result is cached so later opens skip
		            	  // the network until a pull refreshes it.
		            	  messages = Utils.loadFeed(feedURL);

		            	  try {
			            	oc.writeObject(getApplicationContext(), "section_" + section_pos +"_cat_"+cat_id, messages); 
			              } catch (IOException e) {
			            	  //no-op
			              }
		               } // end if
		            } // end synchronized
		             
				return null;
			}
				
			/**
	         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	         * actually draw the page
	         */    
			@Override
	        protected void onPostExecute(Void result) {              
				// Back on the UI thread, so views can be built.
				LinksModule.this.drawActivity();    			   
	        }
		}
		
		
		/**
		 * Tells the pull to refresh action to refresh the content, including
		 * writing the content to the cache
		 *
		 */
		private class GetDataTask extends AsyncTask<Void, Void, Void> {
			private List<Message> new_messages;
			@Override
			protected Void doInBackground(Void... params) {
				// A pull always fetches fresh data and overwrites the cache entry with the result.
				new_messages = Utils.loadFeed(feedURL);
				try {
	            	oc.writeObject(getApplicationContext(), "section_" + section_pos +"_cat_"+cat_id, new_messages); 
	            } catch (IOException e) {
	             // no worries
	            }
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {	                     
	            // The new feed replaces the one taps read here, on the UI thread; a failed reload
	            // keeps the rows shown. The list is cleared and filled in place because the adapter
	            // holds this same titles list. notifyDataSetChanged then shows the new rows.
	            if(new_messages != null){
	            	messages = new_messages;
	            }
	            // Rebuilt from messages, so titles matches it even when the reload failed.
	            titles.clear();
	            for(Message msg : messages){
	            	String img_url = msg.getMediaContent();
	            	String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n"," "), img_url};
	            	titles.add(f);
	            }
	            mAdapter.notifyDataSetChanged();
	            
	            // Call onRefreshComplete when the list has been refreshed.
	            mPullRefreshListView.onRefreshComplete();
	            // back at the first page, so paging may start again
	            loading = false;
			} 
		}


		@Override
		public void onSideNavigationItemClick(int itemId) {
			// A "RadioVC" section plays in the floating player without leaving this screen.
			if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
				// Recording the section makes showFlyPlayer show the mini player on later screens.
				appState.setMpSection(itemId);
				startFlyPlayer(0);
			} else {
	    		// Any other section opens through ModuleLauncher with CLEAR_TOP and no animation,
	    		// and this screen finishes.
	    		Intent intent = new Intent(this, ModuleLauncher.class);
	    		intent.putExtra("section_pos", itemId);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		}


		/**
		 * Starts playback from song index curSong, forcing play even if the player was idle.
		 */
		public void startFlyPlayer(int curSong){
			if(flmp == null) flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.setForcePlay(true); 
			flmp.setCurrentSongIndex(curSong);
			flmp.togglePlayer();
		}


		public void showFlyPlayer(){
			// An mpSection of -1 means no player section has been chosen, so no player is shown.
			if(appState.getMpSection() != -1){
				if(flmp == null){
					flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
					flmp.initPlayer();
					flmp.showMinifiedPlayer(); 
				}
			}
		}

		  
		@Override
		public void onBackPressed() {
			// With the side menu open, back closes it instead of leaving the screen.
			if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
				sideNavigationView.hideMenu();
			} else {
				super.onBackPressed();
			}
		}

		
		@Override
		protected void onResume() {
			super.onResume();
			// After a return from the background, the app config is fetched again.
			if(appState.wasInBackground ){
				new AsyncConfRetrieve(this).execute();
			}
			// Pairs with startActivityTransitionTimer in onPause.
			appState.stopActivityTransitionTimer();
			// The player is set up if this screen has not done so yet, else shown again.
			if(flmp == null){
				showFlyPlayer();
			} else {
				flmp.showMinifiedPlayer();
			}
		}


		@Override
	    public void onPause() {
			super.onPause();
			// Starts the timer that onResume of the next screen stops.
			appState.startActivityTransitionTimer();
			if(flmp != null) {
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

}
