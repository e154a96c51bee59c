/*
 * Shows one configured app section in a WebView, either by loading a remote address passed as
 * "html_url" or by decoding base64 "html_data" and placing it in an HTML template from assets.
 * onCreate reads the section index from the launching intent and looks it up in the shared
 * MainConfig to style the window, the action bar, optional header and footer images and the menu,
 * which is either a tab host or a side navigation. The lifecycle callbacks drive the floating
 * media player, cookie syncing and the activity transition timer. For remote pages, a file chooser
 * runs through UploadHandler and gets its result back through onActivityResult.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.UploadHandler;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Every section lookup below goes through appState.getWs().getSections().get(section_pos), so
 * section_pos must be a valid index into that list.
 */
public class WebViewController extends SherlockActivity implements ISideNavigationCallback {
	
	private MainConfig appState;	
	/**
	 * data starts as the base64 extra and is overwritten with the decoded HTML in the
	 * local-content branch of onCreate.
	 */
	private String data, weburl;
	private WebView wv;
	private Drawable iconDraw, backgroundDraw;
	/**
	 * Created only when weburl is non-empty and stays null otherwise, which is why onDestroy
	 * checks for null before dismissing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Looked up lazily by showFlyPlayer or startFlyPlayer, so a null value means the player has
	 * not yet been set up in this activity.
	 */
	private FlyMediaPlayerView flmp;
	int section_pos;
	private SideNavigationView sideNavigationView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = Utils.getAppConfig(this);
        Intent myIntent=getIntent();
        Bundle extras = myIntent.getExtras();
        
        // Bundle.getInt returns 0 when the key is missing, so a caller that leaves it out gets the
        // first section.
        section_pos = extras.getInt("section_pos");
        data = extras.getString("html_data");
        weburl = extras.getString("html_url");
        
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		// Config colours are stored without the leading '#', so it is added here; Color.parseColor
		// throws IllegalArgumentException if the stored value is not a valid hex colour.
		ColorDrawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);  
		
		getSupportActionBar().setLogo(iconDraw);
		
		//Event Register
		new AsyncEventRegister(this, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();
		
		// The wait dialog is shown only for remote pages, because it is dismissed in
		// onPageFinished, and that client is installed only in the remote branch.
		if (weburl!=null && !weburl.equals("")) {
			//Show wait message
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(appState.getWs().getSections().get(section_pos).getWaitingMessage());
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}	
		
		// Menu type "0" uses the tab layout. Every other value uses the side-menu layout, and only
		// "4" also wires the side navigation view.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {	//Tab View
			this.setContentView(R.layout.webviewcontroller_tab);
			
			final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			
		} else {	//Side Menu View
			this.setContentView(R.layout.webviewcontroller);
		
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
	
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				// The font size string is parsed as a float and cast to int, so "14.5" becomes 14.
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int)(1 * Float.valueOf(appState.getWs().getConfig().getMenuFontSize())));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		
        RelativeLayout    main_view = (RelativeLayout)findViewById(R.id.main_view);
		// View.setBackground exists only from API 16; older devices fall back to the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= 16){
			main_view.setBackground(backgroundDraw);
		} else {
	  		main_view.setBackgroundDrawable(backgroundDraw);
		}
		
		//Sync Cookies
	    CookieSyncManager.createInstance(this);
	    CookieSyncManager.getInstance().startSync();
        
	    // Must come after setContentView, since showFlyPlayer finds the player view by id in the
	    // inflated layout.
	    showFlyPlayer();
	    
      	//Set Navigation Bar
	    String title = appState.getWs().getSections().get(section_pos).getName();
	    String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
	    // An empty section colour leaves just "#", which would not parse, so the global navigation
	    // bar colour is used instead.
	    if (navBarColor.equals("#")) navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
	    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));  
	    getSupportActionBar().setTitle(title);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	  //Check if header or footer and load images and click handlers
	    Resources resources = getResources();
		if (appState.getWs().getSections().get(section_pos).getHeader()!=null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")) {
	  	  ImageView headerImage = (ImageView) findViewById(R.id.header_img);
	        // The configured height is in dp and is converted to pixels for this display; for
	        // example, 50 on a density-2 screen gives 100 px.
	        headerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), resources.getDisplayMetrics());
	        UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);
	        
	        if (appState.getWs().getSections().get(section_pos).getHeaderLink()!=null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
			        	 if (appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
			        			String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
			        			String url = "ytv://"+separated[1];
			     				Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
			        			startActivity(lVideoIntent);	        			
			        		 } else {
				        		 // Any other link opens in WebBrowserView, using the same
				        		 // "html_url" extra key that this activity reads.
				        		 Intent i = new Intent(WebViewController.this,WebBrowserView.class);
				        		 Bundle bundle = new Bundle();
				        		 bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
				        		 i.putExtras(bundle);
				        		 startActivity(i);
			        		 }
			         }
			     });        	
			}
		}
		// The footer is handled the same way as the header, using the footer image, height and
		// link fields.
		if (appState.getWs().getSections().get(section_pos).getFooter()!=null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")) {
	  	  ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
	        footerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), resources.getDisplayMetrics());
	        UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);
	        
			if (appState.getWs().getSections().get(section_pos).getFooterLink()!=null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
			        	 if (appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
			        			String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
			        			String url = "ytv://"+separated[1];
			     				Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
			        			startActivity(lVideoIntent);	        			
			        		 } else {
				        		 Intent i = new Intent(WebViewController.this,WebBrowserView.class);
				        		 Bundle bundle = new Bundle();
				        		 bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
				        		 i.putExtras(bundle);
				        		 startActivity(i);
			        		 }
			         }
			     });        	
			}	        
		}
		  //Initialize webview
		wv = (WebView)findViewById(R.id.webview);
		// Installing a WebViewClient keeps link navigation inside this WebView; both branches
		// below replace this client with their own.
		wv.setWebViewClient(new WebViewClient());
	    wv.getSettings().setSupportZoom(true);
	    
	    // setDisplayZoomControls requires API 11, so on older devices pinch zoom is enabled
	    // without hiding the on-screen controls.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	      wv.getSettings().setBuiltInZoomControls(true);
	      wv.getSettings().setDisplayZoomControls(false);
	    } 
		
	    // A value of "1" makes the page fit the screen width by using the wide viewport and
	    // zooming out to an overview.
	    if (appState.getWs().getSections().get(section_pos).getScalesPageToFit().equals("1")) {
		    wv.getSettings().setLoadWithOverviewMode(true);
		    wv.getSettings().setUseWideViewPort(true);	    	
	    }
	    
	    wv.getSettings().setJavaScriptEnabled(true);  

		if (weburl!=null && !weburl.equals("")) {
			// This client keeps navigation inside the WebView, like the default one, and adds
			// page-finished handling.
			wv.setWebViewClient(new WebViewClient() {
		        @Override
		        public void onPageFinished(WebView view, String url) {
		        	// After every page load, this script hides the first element with one class
		        	// name and the element with one id.
		        	wv.loadUrl("javascript:(function() { document.getElementsByClassName('aclb')[0].style.display = 'none';document.getElementById('u_0_c').style.display = 'none';})()");
		        	
		        	// Pushes the session cookies of the loaded page to storage right away instead
		        	// of waiting for the periodic sync.
		        	CookieSyncManager.getInstance().sync();
			        if (!weburl.equals("")) {
			          progressDialog.dismiss();
			        }
		        }
			});
			// The three openFileChooser overloads chain down to the three-argument form, filling
			// in an empty accept type and then "filesystem" as the capture value.
			wv.setWebChromeClient(new WebChromeClient() {
			    @SuppressWarnings("unused")
			    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			        openFileChooser(uploadMsg, "");
			    }

			    @SuppressWarnings("unused")
			    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			        openFileChooser(uploadMsg, acceptType, "filesystem");
			    }

			    @SuppressWarnings("unused")
			    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			        // Each request replaces the stored handler, so onActivityResult always
			        // delivers the result to the most recent chooser.
			        mUploadHandler = new UploadHandler(new Controller());
			        mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
			    }
			});
			
        	wv.loadUrl(weburl);
		} else {
			// The HTML arrives base64-encoded and is decoded as UTF-8 before it is placed into the
			// template.
			byte[] data1 = Base64.decode(data, Base64.DEFAULT);
	        try {
	            data = new String(data1, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	        }
	        
	        byte[] buffer = null;
	        try {
	            InputStream is;
	            is = getAssets().open("htmlBody.txt");
	            // The result of available() is used as the full size of the asset, and the whole
	            // template is read in a single call.
	            int size = is.available();
	            buffer = new byte[size];
	            is.read(buffer);
	            is.close();
	        } catch (IOException ex) {
	        }

	        String htmlText = new String(buffer);
	        
	        // Each __name__ token in the template is replaced with a value from the app config,
	        // such as a font or a colour.
	        htmlText = htmlText.replace("__fontName__", appState.getWs().getConfig().getDescriptionFont());
	        htmlText = htmlText.replace("__fontSize__", appState.getWs().getConfig().getDescriptionFontSize());
	        htmlText = htmlText.replace("__fontColor__", appState.getWs().getConfig().getDescriptionFontColor());
	        htmlText = htmlText.replace("__linkColor__", appState.getWs().getConfig().getLinkFontColor());
	        
			// From API 11 the page body is transparent so the window and section backgrounds show
			// through; older devices get the solid odd-row colour.
			if (android.os.Build.VERSION.SDK_INT >= 11){
		        htmlText = htmlText.replace("__bodyColor__", "transparent");
			} else {
		        htmlText = htmlText.replace("__bodyColor__", appState.getWs().getConfig().getRowOddColor());
			}	        
	        
	        htmlText = htmlText.replace("__borderColor__", appState.getWs().getConfig().getBorderColor());
	        // The content is inserted last, so any placeholder-like text inside it is not replaced
	        // by the config substitutions above.
	        htmlText = htmlText.replace("__htmlContent__", data);
		    
            // Returning true stops the WebView from loading the link itself; the link is handed to
            // the external browser through ACTION_VIEW.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
               	 //Open links in the external browser
           	        Intent i = new Intent(Intent.ACTION_VIEW);
           	        i.setData(Uri.parse(url));
           	        startActivity(i);
                    return true;
                }
            });

	        // A null base URL means relative links in the local HTML have no origin to resolve
	        // against.
	        wv.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		}
		
		// Below API 16 the background is made fully transparent; from 16 it uses alpha 1, which is
		// nearly transparent.
		if(android.os.Build.VERSION.SDK_INT < 16){
			wv.setBackgroundColor(0x00000000);
	  	} else {
		  	wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	// The WebView is drawn in a software layer from API 11, the level where setLayerType
        	// exists.
        	wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for the file-picker request code are forwarded, and only if a chooser has
        // created a handler.
        if (requestCode == Controller.FILE_SELECTED) {
            // Chose a file from the file picker.
            if (mUploadHandler != null) {
                mUploadHandler.onResult(resultCode, intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Gives the upload handler access to this activity so it can open
     * the file picker and receive its result.
     */
    public class Controller {
        /**
         * The request code that pairs the file picker launched by UploadHandler with the check in
         * onActivityResult.
         */
        public static final int FILE_SELECTED = 4;

        public Activity getActivity() {
            return WebViewController.this;
        }
    }

    private UploadHandler mUploadHandler;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean rtrn = true;
        // Back first walks back through the WebView's history; only when there is none does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {       
        	wv.goBack();
        } else {
        	rtrn = super.onKeyDown(keyCode, event);
        }

        return rtrn;
    }
    
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A radio section plays in the floating player without leaving the screen; any other
		// section relaunches ModuleLauncher with CLEAR_TOP and no animation, then finishes this
		// activity.
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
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
	 * Forces playback of the given track index. The view lookup is kept only on first use, and
	 * initPlayer runs on every call.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp==null) {
			flmp =  (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// -1 means no media section is active. The player is shown minified only once, on the
		// first call that finds it unset.
		if (appState.getMpSection() != -1 && flmp==null) {
			flmp =  (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
    @Override
    public void onBackPressed() {
    	// sideNavigationView is assigned only for menu type "4", so the menu type check must come
    	// first to avoid dereferencing null.
    	if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
    		sideNavigationView.hideMenu();
    	} else {
	    	super.onBackPressed();
    	}
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home: 
    		// With the side menu, the home icon opens and closes the menu; otherwise it behaves
    		// like the back button.
    		if (appState.getWs().getConfig().getMenuType().equals("4")) {
    			sideNavigationView.toggleMenu();
    		} else {
    			// app icon in action bar clicked; go back
    			onBackPressed();
    		}
    		break;
    	}
    	// Returns true for every item, including ones not matched by the switch, so none of them
    	// are passed on to other handlers.
    	return true;
	}
    
	@Override
	protected void onResume() {
	    super.onResume();
	    CookieSyncManager.getInstance().stopSync();
	    
    	// A return from the background triggers a config reload; the timer started in onPause is
    	// stopped here so that moving between activities is not taken as backgrounding.
    	if (appState.wasInBackground) {
    	     new AsyncConfRetrieve(this).execute();
		}
    	appState.stopActivityTransitionTimer();
    	
 		// If this activity has not yet set up the player, showFlyPlayer sets it up only when a
 		// media section is active; otherwise the existing player is shown minified again.
 		if (flmp==null) showFlyPlayer();
 		else flmp.showMinifiedPlayer();
	}	
	
	@Override
	public void onPause() {
	   super.onPause();
		// Writes any pending cookies to storage before the activity leaves the foreground.
		CookieSyncManager.getInstance().sync();
	   // Paired with stopActivityTransitionTimer in onResume; presumably it sets wasInBackground
	   // only if no activity resumes in time.
	   appState.startActivityTransitionTimer();
	   
		// The player is hidden while paused and brought back minified in onResume.
		if (flmp!=null) {
			flmp.hidePlayer();
		}
	    
	}

	@Override
	protected void onDestroy() {
		// a page still loading must not keep the dialog on this screen's window
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
