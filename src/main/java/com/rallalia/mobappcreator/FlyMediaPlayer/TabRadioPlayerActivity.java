/*
 * Opens a radio section as its own screen and starts playback in the shared fly player right away,
 * after styling the window and action bar from the section and app configuration. The menu type
 * picks the layout: "0" builds a tab menu through TabMenu, and "4" adds a side navigation menu
 * whose clicks either switch the player to another radio section in place or launch that section
 * through ModuleLauncher. The chosen player section is kept in the shared MainConfig through
 * setMpSection, and the player view is looked up lazily and cached in flmp. onPause and onResume
 * pair the config's transition timer and hide or re-show the minified player.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;

public class TabRadioPlayerActivity extends SherlockActivity implements ISideNavigationCallback
{
	/**
	 * Shared app configuration from Utils.getAppConfig; it supplies the web-service config, the
	 * sections list and the player section index.
	 */
	private MainConfig appState;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	/**
	 * Index of this screen's section in the sections list, read from the "section_pos" extra.
	 */
	private int section_pos;
	private Button play;
	private ProgressBar progressBar;
	/**
	 * Player view, null until startFlyPlayer or showFlyPlayer first looks it up, then reused.
	 */
	private FlyMediaPlayerView flmp;
	/**
	 * Set only when the menu type is "4"; it stays null for every other type.
	 */
	private SideNavigationView sideNavigationView;
		
	@Override
    public void onCreate(Bundle icicle) 
    {        
        super.onCreate(icicle);
                
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the extra is absent, so a missing position falls back to
		// the first section.
		section_pos = extras.getInt("section_pos");
			
		appState = Utils.getAppConfig(this);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));		
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		// Color.parseColor throws IllegalArgumentException on a malformed value, so the configured
		// color must be a hex value given without its leading '#'.
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		
		getSupportActionBar().setLogo(iconDraw);
		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		// When the section has no color of its own, the concatenation is just "#", so the global
		// navigation bar color is used instead.
		if (navBarColor.equals("#"))
			navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (appState.getWs().getConfig().getMenuType().equals("0"))
		{
			setContentView(R.layout.radioplayer_tab);
			
			// TAB VIEW
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		}
		else
		{
			setContentView(R.layout.radioplayer);
			
			if (appState.getWs().getConfig().getMenuType().equals("4"))
			{	        	
				// Puts the side menu icon on the home button, which onOptionsItemSelected uses to
				// toggle the menu.
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		        sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
		        sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
		        		Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
		        // The font size string is parsed as a float and truncated, so "14.7" becomes 14; a
		        // non-numeric size or row height throws NumberFormatException.
		        sideNavigationView.setFontSpecs(
		        		appState.getWs().getConfig().getMenuFont(), 
		        		Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()),
		        		(int)(1 * Float.valueOf(appState.getWs().getConfig().getMenuFontSize())));
		        sideNavigationView.setMenuClickCallback(this);
			}
		}
		
		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		// View.setBackground exists only from API 16; older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			main_view.setBackground(backgroundDraw);		
        else 
        	main_view.setBackgroundDrawable(backgroundDraw);
		
		play = (Button)findViewById(R.id.play);
		play.setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		progressBar.setVisibility(View.GONE);
				
		// Makes this section the player section before starting, so the -1 check in showFlyPlayer
		// passes and a later side menu click can replace it; playback begins at song index 0.
		appState.setMpSection(section_pos);
		startFlyPlayer(0);
    }
	
	@Override
	public void onSideNavigationItemClick(int itemId) 
	{	
		// itemId is used directly as an index into the sections list. A "RadioVC" section is
		// played without leaving this screen; any other type launches ModuleLauncher with that
		// position, clears activities above it, skips the transition animation and finishes this
		// screen.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC"))
		{
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}
		else
		{
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0); 
			finish();
		}
	}
	
	/**
	 * Looks the view up once, then re-initialises it, forces play and selects curSong before
	 * calling togglePlayer.
	 */
	public void startFlyPlayer(int curSong)
	{
		if (flmp == null)
        	flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
		
		flmp.initPlayer();
		flmp.setForcePlay(true);		
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer()
	{
		// -1 marks that no player section has been chosen, and a cached flmp means setup already
		// happened, so this body runs at most once per instance.
		if (appState.getMpSection() != -1 && flmp == null)
		{
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
    public void onBackPressed() 
	{	
		// The menu type is checked first, so sideNavigationView, which is null for other types, is
		// only touched when it exists; an open side menu is closed instead of leaving the screen.
		if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown())
			sideNavigationView.hideMenu();
		else
			super.onBackPressed();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// The home button toggles the side menu for type "4" and acts as back otherwise; true is
    	// returned for every item, marking each as handled.
    	if (item.getItemId() == android.R.id.home) 
    	{
			if(appState.getWs().getConfig().getMenuType().equals("4"))
				sideNavigationView.toggleMenu();
			else
				onBackPressed(); 
	    }
    	
    	return true;
    }
	
	@Override
    protected void onResume() 
	{
        super.onResume();
        
        // After the app was in the background, the configuration is fetched again asynchronously;
        // stopping the timer here pairs with starting it in onPause.
        if (appState.wasInBackground)
        	new AsyncConfRetrieve(this).execute();
        appState.stopActivityTransitionTimer();
        
        // A fresh instance shows the player only when a player section is set; an existing one
        // brings back the minified player hidden in onPause.
        if (flmp == null)
        	showFlyPlayer();
        else
        	flmp.showMinifiedPlayer();
    }
	
	@Override
    public void onPause() 
	{
        super.onPause();
        appState.startActivityTransitionTimer();
        
        if (flmp != null)
        	flmp.hidePlayer();
		
	}
}
