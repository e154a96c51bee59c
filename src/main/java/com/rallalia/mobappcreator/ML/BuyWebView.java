/*
 * Shows a web page for one app section inside a styled activity, and can check whether an item is
 * purchasable through a remote items API. onCreate reads the page URL, section index and item ID
 * from the launching intent, then applies colors and icons from the shared app configuration. It
 * picks a tab or side-menu layout from the configured menu type, then loads the page in a
 * JavaScript-enabled WebView. When each page finishes loading, injected script hides site chrome
 * and the loading dialog is dismissed. Lifecycle callbacks keep the shared floating media player
 * and the background-transition timer in step with this activity.
 */
package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BuyWebView extends SherlockActivity implements ISideNavigationCallback {
	private MainConfig appState;
	private WebView wv;
	/**
	 * Looked up lazily from the layout, so it stays null until a media section is set or a radio
	 * item is chosen.
	 */
	private FlyMediaPlayerView flmp;
	private Drawable iconDraw, backgroundDraw;
	private int section_pos;						// position in the sections[] array
	private ProgressDialog progressDialog;
	private SideNavigationView	sideNavigationView;
	private String mlID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		  super.onCreate(savedInstanceState);
		  appState = Utils.getAppConfig(this);
		  // Stays on screen until the first onPageFinished callback dismisses it.
		  progressDialog = ProgressDialog.show(BuyWebView.this, "", "Loading...", true);

	      Bundle extras = getIntent().getExtras();
	      String url = extras.getString("html_url");
	      section_pos = extras.getInt("section_pos");
	      mlID = extras.getString("MLID");
		  
	      iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
	      backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(), appState, section_pos);

		  Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		  this.getWindow().setBackgroundDrawable(bgDrawColor);
		  
			getSupportActionBar().setLogo(iconDraw);
			String title = appState.getWs().getSections().get(section_pos).getName();
			String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
			// An empty section color leaves just "#", so the app-wide color is used instead; e.g.
			// section "" and config "3366CC" give "#3366CC".
			if (navBarColor.equals("#"))  navBarColor = ("#") + appState.getWs().getConfig().getNavigationBarColor();  // use parent if none selected
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	      
	      // Menu type "0" selects the tab layout, and "4" selects the side menu; any other value
	      // gets the plain layout with no menu wiring, so sideNavigationView stays null.
	      if (appState.getWs().getConfig().getMenuType().equals("0")) {		// Tabs
				setContentView(R.layout.buy_web_view_tab);
				TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
				TabMenu tbm = new TabMenu(this, appState, mTabHost);
				tbm.setupViews(section_pos);
	      } else {			// not tabs
				setContentView(R.layout.buy_web_view);
				if (appState.getWs().getConfig().getMenuType().equals("4")) {	// slide out side menu
					Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
					sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
					sideNavigationView.setMenuItems(Utils.getMenuItems(appState)); // update items
					sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
					// The configured size string is parsed as a float and truncated to int, so
					// "14.6" becomes 14.
					sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1.0F));
					sideNavigationView.setMenuClickCallback(this);
				} // else not slide out side menu
	      } // else not tabs
	     

	    // Both layouts must contain main_view, webview and fly_player_view, because these lookups
	    // run after either setContentView.
	    RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
	    // setBackground exists only from API 16; older devices use the deprecated setter.
	    if(Build.VERSION.SDK_INT >= 16) {
	    	main_view.setBackground(backgroundDraw);
	    } else {
	        main_view.setBackgroundDrawable(backgroundDraw);  
	    }

	    showFlyPlayer();
		wv = (WebView)findViewById(R.id.webview);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        // Hide the site's header and footer when page is done loading
		    	wv.loadUrl("javascript:(function() { " + 
		        		"document.getElementsByClassName('ch-header')[0].style.display = 'none';" + 
		        		"document.getElementsByClassName('contentMobile')[0].style.marginTop = '20px' ;" + 
		        		"document.getElementsByClassName('ch-footer')[0].style.display = 'none';" + 
		        		"document.getElementsByClassName('footer-mobile')[0].style.display = 'none';" +
		        		"document.getElementsByClassName('link-version-clasica')[0].style.display = 'none' ;" + 
		        		"})()");
		        progressDialog.dismiss();
		    }
		});
		

		
		wv.loadUrl(url);

		
	}

	@Override
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
	        wv.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	

	@Override
	public void onSideNavigationItemClick(int itemId) {	
		// The clicked item ID is used directly as an index into the sections list.
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			// Records the radio section globally so later activities' showFlyPlayer calls find it,
			// then starts playback from the first song.
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {														// not RadioVC so start a new activity	
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			// CLEAR_TOP plus finish() and a zero transition replace this screen with the chosen
			// module instead of stacking it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
		
	public void startFlyPlayer(int curSong) {
		if (flmp == null) flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();		// show fly player
	}
	
	public void showFlyPlayer() {
		// -1 means no media section is active; the null check keeps the player from being
		// initialized twice.
		if (appState.getMpSection() != -1 && flmp == null) {		// a media player section is set
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	} // showFlyPlayer()
	
	@Override
	public void onBackPressed() {
		// The side menu exists only for menu type "4", and the type test runs first, so
		// sideNavigationView is never touched when it is null.
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {		// slide out menu showing
			sideNavigationView.hideMenu();
		} else {										// not slide out menu
			super.onBackPressed();
		}
	} // onBackPressed()
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}

            break;
        }
        // Returns true for every item, so no menu selection is passed on to the framework.
        return true;
    } // onOptionsItemSelected()

    @Override
	protected void onResume() {
    	super.onResume();
		
    	// The flag is read here; when set, the configuration is re-fetched asynchronously while
    	// the screen resumes.
    	if (appState.wasInBackground) {				// we were in background so refresh the configuration
			AsyncConfRetrieve cRet = new AsyncConfRetrieve(this);
			cRet.execute();
		}
    	// Pairs with startActivityTransitionTimer in onPause.
    	appState.stopActivityTransitionTimer();
    	// The first resume may create the player; later resumes only restore the minified view
    	// hidden in onPause.
    	if (flmp == null) showFlyPlayer();
    	else flmp.showMinifiedPlayer();
	} // onResume()
	

	@Override
	public void onPause() {
	    super.onPause();
	    appState.startActivityTransitionTimer();
	    if (flmp != null) flmp.hidePlayer();
	}
	
	/**
	 * Runs the HTTP request on the calling thread and returns true only for an item that is active
	 * and has stock.
	 */
	public boolean itemAvailable(String MLID) {

        String params = "items/"+MLID;
        String mlURL =  "https://api.mercadolibre.com/"+params;

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// A new client is built per call, so its connection manager is shut down right after the
		// request.
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(mlURL);
		String responseBody = null;
		try {
			responseBody = client.execute(get, responseHandler);
		} catch (Exception ex ) {
			ex.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		
		JSONObject jsonObject = null;
		JSONParser parser = new JSONParser();
		// A failed request leaves responseBody null, which is reported as unavailable.
		if (responseBody == null) return false;
		try {
			Object obj = parser.parse(responseBody);
			jsonObject = (JSONObject) obj;
			} catch (Exception ex) {
			
		}
		// Unparseable JSON or a non-object response leaves jsonObject null and also yields false.
		if (jsonObject == null) return false;
    	
		String status = jsonObject.get("status").toString();
		int stock = Integer.parseInt(jsonObject.get("available_quantity").toString());	
		// Example: status "active" with available_quantity "3" gives true; "active" with "0", or
		// "paused" with "5", gives false.
		if (status.equals("active") && stock >0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
}
