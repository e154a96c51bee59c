/*
 * Shows the signed-in Facebook user's friends in a list, keeps track of which friends are picked,
 * and sends the picked friends a Facebook app request. onCreate styles the action bar from the
 * section config and builds either the tab layout or the plain layout, with the side menu for menu
 * type "4". If a session is already open it loads the friends at once; otherwise it sets
 * pickFriendsWhenSessionOpened so that onSessionStateChanged loads them once login completes. ids,
 * names and emlRecsHS together hold the current pick and drive the bottom button's label through
 * addUser and removeUser. Tapping that button joins the ids with commas and hands them to
 * sendRequestDialog.
 */
package com.rallalia.mobappcreator.Share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.ralronia.app_29529_32071.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FBViewController extends SherlockFragmentActivity implements ISideNavigationCallback  {
	private MainConfig appState;
	private ListView lv;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	/**
	 * Index into appState's section list, taken from the launching intent. Every per-section
	 * lookup (title, colours, waiting text, mail body) uses it.
	 */
	private int section_pos;
	String progress_text;
	private ProgressDialog progressDialog;
	
	/**
	 * Set of picked user ids, used for duplicate checks. ids and names hold the same pick as lists
	 * in the order the friends were picked.
	 */
	private HashSet<String> emlRecsHS;
	private ArrayList<String> ids;
	private ArrayList<String> names;
	private UiLifecycleHelper lifecycleHelper;
	private TextView myButton;
	private FlyMediaPlayerView flmp;
	private SideNavigationView sideNavigationView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a missing extra falls back to the
		// first section.
		section_pos = b.getInt("section_pos");
		
        appState = Utils.getAppConfig(this);
        
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		
		getWindow().setBackgroundDrawable(backgroundDraw);
		
		getSupportActionBar().setLogo(iconDraw);
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		// An empty section colour leaves just "#", so the app-wide colour is used instead. For
		// example, "FF0000" becomes "#FF0000".
		if (navBarColor.equals("#")) { navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor(); }
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		// sideNavigationView is only assigned for menu type "4". onBackPressed and
		// onOptionsItemSelected only touch it under that same check.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
	        setContentView(R.layout.fb_login_fragment_activity_tab);
	        TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
	        TabMenu tbm = new TabMenu(this,appState,mTabHost);
	        tbm.setupViews(section_pos);
		} else {
	        setContentView(R.layout.fb_login_fragment_activity);
	        if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is a string parsed as an int, so a non-numeric value
				// throws here.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,(Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight())), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
				   Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
				   (int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize())*1.0f));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		
		// This runs after setContentView because showFlyPlayer looks up fly_player_view in the
		// inflated layout.
		showFlyPlayer();
      
        myButton = (TextView)findViewById(R.id.bottom_title);
        myButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Every id gets a trailing comma, so the picks ["1","2"] give "1,2,". With nothing
        	  // picked, an empty "to" string is sent.
        	  StringBuffer userIDS=new StringBuffer();
        	  
        	  for(String userID: ids)
               userIDS.append(userID+",");
        	  
        	  sendRequestDialog(userIDS.toString());
          }
        });
         
        emlRecsHS = new HashSet<String>();
        this.ids = new ArrayList<String>(); 
        this.names = new ArrayList<String>(); 
        lv = (ListView)findViewById(R.id.iconContainer);
        lv.setDivider(null); lv.setDividerHeight(2);
        
        
        // Session state changes reported through the helper go to the same handler as those from
        // ensureOpenSession.
        lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
        	@Override
        	public void call(Session session, SessionState state, Exception exception) {
        		onSessionStateChanged(session, state, exception);
        	}
        });
        
        lifecycleHelper.onCreate(savedInstanceState);
        
        // When no session is open, ensureOpenSession has already started opening one. The flag
        // makes the session callback load the friends once it reports an opened state.
        if (ensureOpenSession()) {
         getFriendsList();
        }
        else
         pickFriendsWhenSessionOpened = true;
	}
    
    /**
     * Returns true only if an active session exists and is open. Otherwise it starts
     * openActiveSession with the login UI allowed and returns false, and the outcome arrives later
     * through onSessionStateChanged.
     */
    private boolean ensureOpenSession() {
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state,Exception exception) {
                            onSessionStateChanged(session, state, exception);
                        }
                    });
            return false;
        }
        return true;
    }
    
    private void onSessionStateChanged(Session session, SessionState state,Exception exception) {
        // The flag is cleared before loading, so later state changes on an open session do not
        // fetch the list again.
        if (pickFriendsWhenSessionOpened && state.isOpened()) {
         pickFriendsWhenSessionOpened = false;
         getFriendsList();
        }
    }
    
    /**
     * Set by onCreate only when the session was not yet open; it defaults to false.
     */
    boolean pickFriendsWhenSessionOpened;
     
    /**
     * Shows a cancelable progress dialog, then fetches the user's friends asynchronously. On
     * success the friends fill the list through FBFriendsAdapter; on error a toast is shown.
     * Either way the dialog is dismissed.
     */
    private void getFriendsList(){
     progressDialog =new ProgressDialog(FBViewController.this);
     progressDialog.setMessage(getResources().getString(R.string.loading));
     progressDialog.setCancelable(true);
     progressDialog.setIndeterminate(false);
     progressDialog.show();
 
     Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    if(response.getError() == null){
                     lv.setAdapter(new FBFriendsAdapter(FBViewController.this,appState,users));
                    }
                    else{
                     Toast.makeText(getApplicationContext(), "Hubo un error obteniendo la lista de Amigos de Facebook", Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                }
            });
    
     // Building the connection by hand lets caching be switched off before the one-request batch
     // is executed asynchronously.
     HttpURLConnection connection = Request.toHttpConnection(request);
     connection.setUseCaches(false);
     Request.executeConnectionAsync(connection, new RequestBatch(request));    
    }
    
    /**
     * The request text is the section's mail body and "to" is the comma-separated id list.
     * Cancellation and every other error end silently; a toast appears only when a request id
     * comes back.
     */
    public void sendRequestDialog(String userId) {
        Bundle params = new Bundle();
        params.putString("message", appState.getWs().getSections().get(section_pos).getMailBody());
        params.putString("to", userId);
        
        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                            }
                        } else {
                        	// A null "request" value means no request was created, so no
                        	// confirmation is shown.
                        	final String requestId = values.getString("request");
                            if (requestId != null) {
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.invitation_sent), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                })
                .build();
     
        requestsDialog.show();
    }
    
    /**
     * HashSet.add returns false for an id already picked, so a repeat call changes nothing. The
     * label names the newest pick. With 1 pick it uses invite_to; with 2 it uses invite_more with
     * count 1 and an empty suffix; with 4 it uses invite_more with count 3 and "s", counting the
     * others besides the named friend.
     */
    public void addUser(String userID,String name){
     
     Resources r = getResources();
     
     if(emlRecsHS.add(userID) == true){
      ids.add(userID);
      names.add(name);
         if(ids.size() == 1){
             myButton.setText(String.format(r.getString(R.string.invite_to),name));
         } else if(ids.size() == 2) {
          myButton.setText(String.format(r.getString(R.string.invite_more),name,1,""));
         } else if(ids.size() > 2) {
       myButton.setText(String.format(r.getString(R.string.invite_more),name,(ids.size()-1),"s"));
         }
     }
    }
     
    public boolean userExists(String userID){
     return emlRecsHS.contains(userID);
    }
     
    /**
     * Removes the id and name from all three collections, then rebuilds the label. The rebuilt
     * label names names.get(0), the earliest remaining pick, not the newest. With 0 picks left it
     * falls back to the select-friends prompt. An unknown id leaves the collections unchanged but
     * still rewrites the label.
     */
    public void removeUser(String userID,String name){
     
     Resources r = getResources();
     
     ids.remove(userID);
     names.remove(name);
     emlRecsHS.remove(userID);
     
     if(ids.size() == 0){
      myButton.setText(r.getString(R.string.select_friends_to_invite));
     } else if(ids.size() == 1){
      myButton.setText(String.format(r.getString(R.string.invite_to),names.get(0)));
     } else if(ids.size() == 2){
      myButton.setText(String.format(r.getString(R.string.invite_more),names.get(0),1,""));
     } else if(ids.size() > 2){
      myButton.setText(String.format(r.getString(R.string.invite_more),names.get(0),(ids.size()-1),"s"));
     }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
           // Hands the result back to the active session so a login started by openActiveSession
           // can finish.
           Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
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
	 * The player view is looked up only once. initPlayer runs on every call, then forced play
	 * starts the given song.
	 */
	public void startFlyPlayer(int curSong){
		if(flmp == null) { flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view); }
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	/**
	 * An MpSection of -1 means no radio section is set. The player is only attached and shown
	 * minified when a section is set and the player is not yet attached.
	 */
	public void showFlyPlayer() {
		if(appState.getMpSection()!=-1 && flmp == null) {
			flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
    @Override
    public void onBackPressed() {
		// While the side menu is open, back closes the menu instead of leaving the screen.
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
      // Every item is reported as handled, including items other than home.
      return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Logs an app activation for Facebook app events each time this screen resumes.
        AppEventsLogger.activateApp(this);
        // Config is fetched again when the app is flagged as having been in the background. The
        // timer started in onPause is stopped after that check.
        if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
		
		// A player not yet attached may now need showing, for example when a radio section was
		// started elsewhere. An attached player is re-shown minified after onPause hid it.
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

    @Override
    protected void onDestroy() {
        // a friend list still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
