/*
 * Shows a section's photos as a pull-to-refresh grid of rounded thumbnails and opens a tapped one
 * in SwypePhotoView with the same section, category and position. onCreate reads the intent
 * extras, picks the feed URL, styles the action bar and chooses the tab or side-menu layout, then
 * starts LoadViewTask. That task reads the message list from the ObjectCache under
 * "section_<pos>_cat_<cat>", and fetches and caches the feed only when nothing is cached; its
 * onPostExecute then wires the grid to ImageAdapter. A pull runs GetDataTask, which reloads the
 * feed, overwrites the cache and replaces the shared messages list before telling the adapter.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public class PhotoViewController extends SherlockActivity implements ISideNavigationCallback {

    private PullToRefreshGridView mPullRefreshGridView;
    private ImageAdapter mAdapter;
    String progress_text;
    private ProgressDialog progressDialog;
    /**
     * Shared list behind the grid: LoadViewTask fills it off the UI thread, GetDataTask replaces
     * it, and ImageAdapter reads it for count and thumbnails, so it must be non-null before the
     * adapter is bound.
     */
    private List<Message> messages;
    /**
     * Either the section's external feed or the API URL built in onCreate; both LoadViewTask and
     * GetDataTask load from it.
     */
    String feedURL;
    private ObjectCache oc;
    private String section_id;
    /**
     * Index into the app config's section list; it is also part of the cache key.
     */
    int section_pos;
    private String cat_id;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    MainConfig appState;
    private SideNavigationView sideNavigationView;
    /**
     * Found lazily in the layout by showFlyPlayer or startFlyPlayer and reused afterwards; it
     * stays null until one of them runs.
     */
    private FlyMediaPlayerView flmp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // The launching intent must carry these extras; with no extras at all b is null and the
        // reads below throw.
        Bundle b = getIntent().getExtras();
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
                appState, Utils.makeImageURL(appState, appState.getWs().getConfig()
                .getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        // Colors are stored without the leading '#', so one is added before parsing; a malformed
        // value makes Color.parseColor throw IllegalArgumentException.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig()
                .getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

		// Registers a view event for this section in the background.
		new AsyncEventRegister(this, "sectionID", section_id).execute();

        // Query for the built-in API feed: latitude and longitude are fixed at zero, and the
        // token, user id and hash come from the app config.
        String params = "?m=getFeed&secID="+ section_id +"&lat=0.000000&lng=0.000000&catID="+cat_id+"&token="+
                appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid()+"&hash="+appState.getHash();

        // A flag of "1" uses the section's external feed URL as is; any other value uses the API
        // URL with the query above.
        if ( appState.getWs().getSections().get(section_pos)
                .getUseURLFeed().equals("1") ){
            feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        }else {
            feedURL = "https://api.sample-builder.example/api/v3/" + params;
        }

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        String title = appState.getWs().getSections().get(section_pos).getName();

        // An empty section color leaves just "#", which falls back to the global bar color; for
        // example section "" and config "336699" give "#336699".
        String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        if ( navBarColor.equals("#") ){
            navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(
                navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set Tab dynamically
        if( appState.getWs().getConfig().getMenuType().equals("0") ) {
            // Menu type "0" uses the tab layout, and TabMenu fills its tab host for this section.
            setContentView(R.layout.photo_gallery_grid_tab);
            TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        }else{
            setContentView(R.layout.photo_gallery_grid);

            // Only menu type "4" sets sideNavigationView; onBackPressed and onOptionsItemSelected
            // check the same type before using it.
            if( appState.getWs().getConfig().getMenuType().equals("4") ){
                Utils.getHomeAndUpIndicator(getWindow().getDecorView()).
                        setImageResource(R.drawable.sidemenu_icon);

                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The row height is stored as a string and parsed as an int, so a non-integer
                // value throws NumberFormatException.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
                        Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                // The font size is parsed as a float and truncated to int, so "14.7" becomes 14.
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
                        Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
                        (int) (Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1));
                sideNavigationView.setMenuClickCallback(this);
            }
        }

        RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }
        // Shows the minified player if a player section is already recorded in the app config.
        showFlyPlayer();

		// Runs after setContentView because its onPostExecute looks up the grid in this layout.
		new LoadViewTask().execute();

	}

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // itemId is a section index; a RadioVC section plays in the fly player on this screen from
        // song index 0 instead of opening another activity.
        if ( appState.getWs().getSections().get(itemId).getType().equals("RadioVC") ){
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        }else {
            // Every other section opens through ModuleLauncher with CLEAR_TOP and no transition
            // animation, and this screen finishes.
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu and only otherwise leaves the screen.
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
            sideNavigationView.hideMenu();
        }else{
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In menu type "4" Home toggles the side menu, otherwise it acts as back; true is returned
        // for every item, so each one counts as handled.
        if ( item.getItemId() == android.R.id.home ){
            if( appState.getWs().getConfig().getMenuType().equals("4") ){
                sideNavigationView.toggleMenu();
            }else {
                onBackPressed();
            }
        }
        return true;
    }

    @SuppressWarnings("ResourceType")
    public void startFlyPlayer(int curSong){
        if (flmp == null){
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        // The player is set up, forced to play and given the song index before togglePlayer runs.
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    @SuppressWarnings("ResourceType")
    public void showFlyPlayer(){
        // Acts only when a player section is recorded (not -1) and the view has not been found
        // yet; after that onResume shows it through flmp directly.
        if ( (appState.getMpSection() != -1) && (flmp == null) ) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a stay in the background the app config is fetched again.
        if (appState.wasInBackground){
            new AsyncConfRetrieve(this).execute();
        }
        // Paired with startActivityTransitionTimer in onPause.
        appState.stopActivityTransitionTimer();
        if (flmp == null){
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
            // The player is hidden while paused, and onResume shows it minified again.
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
	 * Positions map straight into messages; getItem and getItemId both return the position itself,
	 * not a message.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// Safe to call only after LoadViewTask.onPostExecute, which turns a null list into an
			// empty one before it creates this adapter.
			return messages.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		   @SuppressWarnings("ResourceType")
           public View getView(int position, View convertView, ViewGroup parent) {
		      RoundedImageView imageView;
		      if (convertView == null) { // if it's not recycled, initialize some attributes
		          Resources r = mContext.getResources();
		          int default_size = 75;
		          // Converts 75 dp to pixels for the square cell, for example 150 px on a screen
		          // with density 2.0.
		          int size = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, default_size, r.getDisplayMetrics());
		         imageView = new RoundedImageView(mContext);
		          imageView.setLayoutParams(new GridView.LayoutParams(size, size));
		         imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		      }
		      else {
		         // A recycled cell keeps its size and scale type, and only its image is replaced
		         // below.
		         imageView = (RoundedImageView) convertView;
		      }

		     // Loads the thumbnail URL asynchronously, with the pixel drawable shown until it
		     // arrives.
		     UrlImageViewHelper.setUrlDrawable(imageView, messages.get(position)
						.getMediaThumb(),R.drawable.pixel);

		      return imageView;
		   }

	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {



		@Override
		protected void onPreExecute() {

			// Create a progressdialog
			progressDialog = new ProgressDialog(PhotoViewController.this);
			// Set progressdialog message
			progressDialog.setMessage(progress_text);
			// Cancelable, so the user can dismiss the dialog while the load keeps running.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			// Show progressdialog
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {

			synchronized (this) {

				try {
					// Cache key example: section_pos 2 and cat_id "7" give "section_2_cat_7";
					// GetDataTask and SwypePhotoView use the same key, so all of them share one
					// list.
					messages = (List<Message>) oc
							.readObject(getApplicationContext(), "section_"+section_pos+"_cat_"+cat_id);
				} catch (IOException e1) {
					// Read failures are only logged, which leaves messages null on a first load,
					// so the feed is fetched below.
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
				// A cached empty list is not null, so it is shown as is and not fetched again.
				if (messages == null) {
					// Nothing cached: load the feed and cache it
					messages = Utils.loadFeed(feedURL);
					try {
						// Stores the fetched list under the same key so later opens of this grid
						// and the swipe view can read it without the network.
						oc.writeObject(getApplicationContext(), "section_"+section_pos+"_cat_"+cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed load (null) is shown as an empty list: a toast, and the grid is still set up.
			if (messages == null) {
				messages = new ArrayList<Message>();
			}
			if (messages.size() <= 0) {
				Toast.makeText(PhotoViewController.this, R.string.no_items_found, Toast.LENGTH_LONG)
						.show();
			}
			// Locate the grid view
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
					
			// Open the tapped photo in the swipe view
			mPullRefreshGridView.getRefreshableView()
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
                            // Passes the same section, category and tapped position;
                            // SwypePhotoView reads the same cache key, so the position points at
                            // the same photo.
                            Intent intent = new Intent(PhotoViewController.this, SwypePhotoView.class);
                            Bundle b = new Bundle();
                            b.putString("section_id", section_id);
                            b.putInt("section_pos", section_pos);
                            b.putString("cat_id", cat_id);
                            b.putInt("photo_pos", position);
                            intent.putExtras(b);
                            startActivity(intent);
						}
					});

			mPullRefreshGridView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

						@Override
						public void onRefresh(PullToRefreshBase<GridView> refreshView) {

							// Update the last-updated label
							mPullRefreshGridView
									.setLastUpdatedLabel(DateUtils
											.formatDateTime(
													getApplicationContext(),
													System.currentTimeMillis(),
													DateUtils.FORMAT_SHOW_TIME
															| DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL));

							// Reload the feed in the background
							new GetDataTask().execute();

						}
					});

			// Binds the Adapter to the GridView
			GridView actualGridView = mPullRefreshGridView
					.getRefreshableView();

			// Created only here, after messages has been made non-null.
			mAdapter = new ImageAdapter(PhotoViewController.this);
			actualGridView.setAdapter(mAdapter);

			// Close the progressdialog
			progressDialog.dismiss();
		}

	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		private List<Message> new_messages;

		@Override
		protected String[] doInBackground(Void... params) {
			// Load the feed and refresh the cache; the grid takes it on the UI thread
			new_messages = Utils.loadFeed(feedURL);
			try {
                // Overwrites the cached list, so the next LoadViewTask here or in SwypePhotoView
                // reads the reloaded feed.
                oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, new_messages);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String[] t = { "s" };
			return t;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// a failed reload keeps the photos shown
			if (new_messages != null) {
				messages = new_messages;
			}
			// Makes the grid read messages again, so it shows the new list or keeps the old one.
			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
