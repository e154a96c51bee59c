/*
 * Entry screen of the share section: it records a section-view event, styles the action bar and
 * menu like the other section screens, and lists two invite targets, "Facebook" and "Contactos".
 * Tapping a row opens FBViewController or ContactsViewController with the same section_pos and
 * section_id. Side-menu navigation, the mini media player and the resume/pause timer work as on
 * the Facebook screen.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;

import java.util.ArrayList;

public class ShareViewController extends SherlockActivity implements ISideNavigationCallback  {
	private MainConfig appState;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private int section_pos;
	String progress_text;
	private String section_id;
	private ArrayList<String[]> titles;
    private String[] _titles;
    private String[] _icons;
    private FlyMediaPlayerView flmp;
    private SideNavigationView sideNavigationView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The section's server id, used for the event log and passed on to the invite screens.
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		
        appState = Utils.getAppConfig(this);
    
        // These are parallel arrays: index i pairs a title with its icon. Icon ids are stored as
        // strings because the adapter takes String[] rows.
        _titles = new String[]{"Facebook","Contactos"};
        _icons = new String[]{String.valueOf(R.drawable.facebook_icon),String.valueOf(R.drawable.contacts_icon)};
      
		// Records an event keyed "sectionID" with this section's id.
		new AsyncEventRegister(this,"sectionID",section_id).execute();
        
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		
		getWindow().setBackgroundDrawable(backgroundDraw);
		
		getSupportActionBar().setLogo(iconDraw);
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		if (navBarColor.equals("#")) { navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor(); }
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		// Menu type "0" uses the tab layout; any other type uses the plain layout, and type "4"
		// adds the side menu. sideNavigationView is only set in that last case.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
	        setContentView(R.layout.share_view_tab);
	        TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
	        TabMenu tbm = new TabMenu(this,appState,mTabHost);
	        tbm.setupViews(section_pos);
		} else {
	        setContentView(R.layout.share_view);
	        if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,(Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight())), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
				   Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
				   (int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize())*1.0f));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		
		showFlyPlayer();
      
        titles = new ArrayList<String[]>();
        
        // The pairs are built in array order, so list position i matches _titles[i] in the click
        // handler.
        for(int i=0;i<_titles.length;i++) {
        	String[] x = new String[] { _titles[i], _icons[i] };
        	titles.add(x);
        }
        
        ListView lv = (ListView)findViewById(R.id.iconContainer);
		lv.setAdapter(new ShareMenuAdapter(this,appState,titles));
		lv.setDivider(null); lv.setDividerHeight(2);
        
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				//Open the Facebook or contacts invite screen for the clicked entry
				Bundle b = new Bundle();
				b.putInt("section_pos", section_pos);
				b.putString("section_id",section_id);
				Intent i = null;
				
		    	// The target is chosen by title string, so renaming an entry in _titles also
		    	// requires changing these checks.
		    	if(_titles[position].equals("Facebook")) {
		    		i = new Intent(ShareViewController.this,FBViewController.class);
		    	} else if(_titles[position].equals("Contactos")) {
		    		i = new Intent(ShareViewController.this,ContactsViewController.class);
		    	}
		    	
				i.putExtras(b);
				startActivity(i);
			}
		});
	}
    
	@Override
	public void onSideNavigationItemClick(int itemId) {
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
        	Intent intent = new Intent(this, ModuleLauncher.class);
      		intent.putExtra("section_pos", itemId);
      		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);	
    		this.overridePendingTransition(0, 0);
        	finish();
    	} 
	}
	
	/**
	 * The player view is found once and then re-initialised and force-played from the given song
	 * on each call.
	 */
	public void startFlyPlayer(int curSong){
		if(flmp == null) { flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view); }
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// The player is only attached when a radio section is set (not -1) and no player is
		// attached yet.
		if(appState.getMpSection()!=-1 && flmp == null) {
			flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
    @Override
    public void onBackPressed() {
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      if (item.getItemId() == android.R.id.home){
		if (appState.getWs().getConfig().getMenuType().equals("4")) {
			sideNavigationView.toggleMenu();
		} else {
          onBackPressed();
		}
      }
      // Every item is reported as handled; only home does anything.
      return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Config is fetched again after a return from the background; the timer started in onPause
        // is stopped afterwards.
        if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
		
		if(flmp == null) {
			showFlyPlayer();
		} else {
			flmp.showMinifiedPlayer();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
		appState.startActivityTransitionTimer();
		if(flmp != null) flmp.hidePlayer();
    }
}
