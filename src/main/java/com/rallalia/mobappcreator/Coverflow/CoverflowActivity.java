/*
 * Shows one category level of a section as a cover flow of images with titles, then opens the
 * tapped entry through ModuleLauncher. onCreate reads the section and category extras, styles the
 * window and action bar from the app config, picks a tab or plain layout (adding a side menu for
 * menu type "4"), and starts LoadViewTask. That task fills messages from ObjectCache, or from the
 * feed URL when the cache has nothing, then onPostExecute hands the list to ViewGroupAdapter
 * through drawCoverflow. The embedded fly player is bound lazily, shown minified on resume and
 * hidden on pause.
 */
package com.rallalia.mobappcreator.Coverflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

/**
 * Implementing ISideNavigationCallback lets the side menu, registered in onCreate, deliver clicks
 * to onSideNavigationItemClick.
 */
public class CoverflowActivity extends SherlockActivity implements ISideNavigationCallback {
	/**
	 * Stays null until showFlyPlayer or startFlyPlayer looks the view up, and those null checks
	 * keep the player from being initialised twice.
	 */
	private FlyMediaPlayerView flmp;
	private MainConfig appState;
	private Drawable iconDraw, backgroundDraw;
	private int section_pos;
	private ObjectCache oc;
	/**
	 * Written by LoadViewTask off the main thread and only read once onPostExecute has run, by
	 * drawCoverflow and by the item click listeners.
	 */
	private List<Message> messages;
	private ProgressDialog progressDialog;
	private String section_id, cat_id, feedURL, progress_text;
	private SideNavigationView sideNavigationView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because a missing bundle makes the getString
		// call below throw.
		Bundle b = this.getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		appState = Utils.getAppConfig(this);
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos, 1);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		oc = new ObjectCache();
		// Base sizes of 140 and 300 are scaled to the device and sent in the query so the server
		// returns images of a matching width.
		int thumbWidth = Utils.getRelativeWidth(appState, 140);
		int imageWidth = Utils.getRelativeWidth(appState, 300);
		String params = "?m=getCategories&secID="+section_id+"&lat=0.000000&lng=0.000000&catID=" + cat_id + "&hash="+appState.getHash()+"&token="+appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid() + "&imageWidth=" + imageWidth + "&thumbWidth=" + thumbWidth;
		feedURL = "https://feeds.example/api/v3/" + params;
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		// setup navigation bar
		if (navBarColor.equals("#")) {
			navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// setup tab menu
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.coverflow_tab);
			TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.coverflow);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				ImageView homeIcon = Utils.getHomeAndUpIndicator(getWindow().getDecorView());
				homeIcon.setImageResource(R.drawable.sidemenu_icon);
				// setup side menu  
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The row height is stored as a string, so a non-numeric value throws
				// NumberFormatException here.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				// The font size is parsed as a float and truncated, so "14.7" becomes 14.
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), (int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1.0f));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		// setBackground exists from API 16, and older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		// This runs before the feed task, so an active player shows while the progress dialog is
		// up.
		showFlyPlayer();
		new LoadViewTask().execute();
	}

	/**
	 * Called only from onPostExecute, when messages is guaranteed non-null. Unselected covers are
	 * shrunk to 30%, made 30% opaque, fully desaturated and tilted up to 25 degrees.
	 */
	private void drawCoverflow() {
	    FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
	    fancyCoverFlow.setReflectionEnabled(true);
	    fancyCoverFlow.setReflectionRatio(0.3f);
	    fancyCoverFlow.setReflectionGap(0);
	    fancyCoverFlow.setUnselectedAlpha(0.3f);
	    fancyCoverFlow.setUnselectedSaturation(0.0f);
	    fancyCoverFlow.setUnselectedScale(0.3f);
	    fancyCoverFlow.setMaxRotation(25);
	    fancyCoverFlow.setScaleDownGravity(0.5f);
	    fancyCoverFlow.setAdapter(new ViewGroupAdapter(appState, messages));
	}

	/**
	 * This method is called when Side Menu item is clicked
	 * @param itemId position of the clicked section
	 */
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A RadioVC section plays in this screen's embedded player. Any other section replaces
		// this activity through ModuleLauncher with CLEAR_TOP, no transition animation and
		// finish().
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(CoverflowActivity.this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
		}
	}
	
	/**
	 * Starts playback of the song at curSong, binding the view first if needed. The order is init,
	 * force play, select index, then toggle.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null) {
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
		}
    	flmp.initPlayer();
    	flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
	
	public void showFlyPlayer() {
		// Binds only when a media section is recorded (-1 means none) and the player is not yet
		// bound, so repeated calls do nothing.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
    }
	
	@Override
    public void onBackPressed() {
		// pressing the back button while the side menu is shown hides the side menu
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
        	sideNavigationView.hideMenu();
        } else {
            super.onBackPressed();
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home toggles the side menu for type "4" and acts as back otherwise. The method returns
		// true for every item.
		if (itemId == android.R.id.home) {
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
		// When the app returns from the background, the config is fetched again.
		// stopActivityTransitionTimer pairs with the start call in onPause.
		if (appState.wasInBackground) {
			  new AsyncConfRetrieve(this).execute();
		  }
		appState.stopActivityTransitionTimer();
		// An unbound player gets another chance to bind, since a media section may have been
		// chosen elsewhere. A bound one is just shown minified again.
		if (flmp == null) {
			showFlyPlayer();
		} else {
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
	public void onPause() {
			super.onPause();
			// The player view is hidden on pause; onResume shows it again.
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
		

	/**
	 * Supplies the cover flow from a fixed list, where an item is its media URL and an item id is
	 * its position.
	 */
	private class ViewGroupAdapter extends FancyCoverFlowAdapter {
		// items shown in the cover flow
		private List<Message> messages;
		private MainConfig appState;
		private Bitmap newBitmap;
		
		public ViewGroupAdapter(MainConfig appState, List<Message> messages) {
			this.messages = messages;
			this.appState = appState;
		}
		
		@Override
		public int getCount() {
			return messages.size();
		}
		
		@Override
		public String getItem(int i) {
			return messages.get(i).getMediaContent();
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
			// A new CustomViewGroup is built on each call, and reuseableView is not used.
			CustomViewGroup customViewGroup = new CustomViewGroup(viewGroup.getContext());
			// Each cell is 500x560 scaled units and holds a 300x300 image above a 60-unit title
			// row.
			customViewGroup.setLayoutParams(new FancyCoverFlow.LayoutParams(Utils.getRelativeWidth(appState, 500), Utils.getRelativeHeight(appState, 560)));
			
			// R.drawable.pixel is shown until the image at the item's media URL has loaded.
			UrlImageViewHelper.setUrlDrawable(customViewGroup.getImageView(), getItem(i), R.drawable.pixel);
			customViewGroup.getTextView().setText(messages.get(i).getTitle());
			customViewGroup.getTextView().setTextSize(20);
			// The click listener reads this position when tapped, so setting it after construction
			// is enough.
			customViewGroup.setPosition(i);
			return customViewGroup;
		}
	}
	
	/**
	 * A vertical cell with the cover image above a centred title in the configured title colour.
	 */
	private class CustomViewGroup extends LinearLayout {
		private ImageView imageView;
		private TextView textView;
		private String titleColor;
		private int position;
		
		private CustomViewGroup(Context context) {
			super(context);
			this.setOrientation(VERTICAL);
			titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
			imageView = new ImageView(context);
			textView = new TextView(context);
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					Utils.getRelativeWidth(appState, 300), Utils.getRelativeHeight(appState, 300));
			imageView.setLayoutParams(layoutParams1);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, Utils.getRelativeHeight(appState, 60, 1));
			textView.setLayoutParams(layoutParams2);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.parseColor(titleColor));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// A tap opens ModuleLauncher for the entry, passing its guid as the new cat_id and its
			// link as has_more_cats, or "" when the link is null. The current section position and
			// id go along with them.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String title, cid, has_more_cats;
					has_more_cats = "";
					// The activity's messages field is read, which is the same list the adapter
					// was given.
					title = messages.get(position).getTitle();
					cid = messages.get(position).getGuid();
					if (messages.get(position).getLink() != null) {
						has_more_cats = messages.get(position).getLink();
					}
					Bundle b = new Bundle();
	                b.putString("title", title);
	                b.putString("cat_id", cid);
	                b.putString("has_more_cats", has_more_cats);
	                b.putInt("section_pos", section_pos);
	                b.putString("section_id", section_id);
					Intent i = new Intent(view.getContext(), ModuleLauncher.class);
					i.putExtras(b);
					view.getContext().startActivity(i);
				}
			});
			this.addView(imageView);
			this.addView(textView);
		}
		
		private ImageView getImageView() {
			return imageView;
		}
		
		private void setPosition(int i) {
			position = i;
		}

		private TextView getTextView() {
			return textView;
		}
	}
	
	/**
	 * Shows a dialog, loads the list in the background, then draws the cover flow and dismisses
	 * the dialog.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(CoverflowActivity.this);
			progressDialog.setMessage(progress_text);
			// Cancelling only closes the dialog, and the background load still runs to
			// onPostExecute.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				try {
					// The key combines section position and category, for example
					// "cat_section_2_cat_id_15". A read error leaves messages null, so the feed is
					// fetched instead.
					messages = (List<Message>)oc.readObject(getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
				if (messages == null) {
					// The fetched list is written back under the same key, so reopening this
					// category reads the cache instead of the network.
					messages = Utils.loadFeed(feedURL);
					try {
						oc.writeObject(getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A feed that could not be loaded (null) shows as an empty one.
				if (messages == null) {
					messages = new ArrayList<Message>();
				}
				for (Message msg : messages) {
					// Requests each cover image ahead of time through UrlImageViewHelper before
					// the cover flow is drawn.
					UrlImageViewHelper.loadUrlDrawable(CoverflowActivity.this, msg.getMediaContent());
				}
				return null;
			}
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// An empty list shows a toast, but the empty cover flow is still set up and the dialog
			// still dismissed.
			if (messages.size() <= 0) {
				Toast.makeText(CoverflowActivity.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
			}
			drawCoverflow();
			progressDialog.dismiss();
        }
	}
}
