/*
 * Shows one section's photos full-screen in a swipeable pager of zoomable PhotoViews and opens at
 * the photo_pos passed by the grid screen. onCreate builds the same feed URL and cache key as the
 * grid and lays out the pager in code, adding a side menu for menu type "4", then runs
 * LoadViewTask. The task reads the cached message list, or loads and caches the feed, then sets
 * SamplePagerAdapter and jumps to photo_pos. Each page the adapter builds loads its image from the
 * external URL or the API file endpoint and registers an item view event.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.HackyViewPager;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

import uk.co.senab.photoview.PhotoView;

public class SwypePhotoView extends SherlockActivity implements ISideNavigationCallback {
    private ViewPager mViewPager;
    /**
     * Filled only by LoadViewTask and read by SamplePagerAdapter for the page count and each
     * page's media and guid.
     */
    private List<Message> messages;
    private String feedURL;
    private ObjectCache oc;
    private int section_pos;
    /**
     * Index of the photo to open first; it defaults to 0 when the extra is absent.
     */
    private int photo_pos;
    private String cat_id;
    private String title;
    private String progress_text;
    private ProgressDialog progressDialog;
    private Drawable iconDraw;
    private SideNavigationView sideNavigationView;
    MainConfig appState;

    /**
     * Builds one PhotoView per message; the page view itself is the key object, which is why
     * isViewFromObject compares by identity.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        private Context c;
        private MainConfig appState;
        private int section_pos;


        public SamplePagerAdapter(Context c, MainConfig appState, int section_pos){
            this.appState = appState;
            this.c = c;
            this.section_pos = section_pos;
        }

        @Override
        public int getCount() {
            // messages is non-null by the time the adapter is set, because onPostExecute replaces
            // a null list first.
            return messages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());

            String url_img;
            // The media content is used as a full URL only when the section uses a non-empty
            // external feed; otherwise it is a file name for the API getFile call, signed with the
            // user id and hash.
            if( ( appState.getWs().getSections().get(section_pos)
                    .getUseURLFeed().equals("1") ) && (!appState.getWs().getSections().get(section_pos)
                    .getUrlExternalFeed().equals("")) ) {
                url_img = messages.get(position).getMediaContent();
            }else {
                url_img = "https://api.sample-builder.example/api/v3/?m=getFile&user="
                        + appState.getUserUuid() + "&hash=" + appState.getHash()+
                        "&image="+messages.get(position).getMediaContent();
            }
            // Shows the placeholder until the image arrives, then the callback switches the view
            // to FIT_CENTER.
            UrlImageViewHelper.setUrlDrawable(photoView, url_img, R.drawable.photo_placeholder,
                    new UrlImageViewCallback()
            {   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
                {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });

            // Now just add PhotoView to ViewPager and return it
            container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT,
                    ViewPager.LayoutParams.MATCH_PARENT);

            // Registers an item view event with the message guid each time a page is built;
            // ViewPager also builds the pages next to the current one, so this runs for
            // neighbouring photos too.
            new AsyncEventRegister(c,"itemID",messages.get(position).getGuid()).execute();

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);

        // Defaults to 0, the first photo, when the grid passed no position.
        photo_pos = b.getInt("photo_pos", 0);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
                appState, Utils.makeImageURL(appState, appState.getWs().getConfig()
                        .getIcon(), 0, -1));

        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        String params = "?m=getFeed&secID="+ section_id +"&lat=0.000000&lng=0.000000&catID="+cat_id+"&token="+
                appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid()+"&hash="+appState.getHash();

        // The external feed is used only when the flag is "1" and its URL is non-empty; otherwise
        // the API URL with the query above is used.
        if ( (appState.getWs().getSections().get(section_pos)
                .getUseURLFeed().equals("1")) &&
                (!appState.getWs().getSections().get(section_pos).getUrlExternalFeed().equals("")) ){
            feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        }else {
            feedURL = "https://api.sample-builder.example/api/v3/" + params;
        }

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        title = appState.getWs().getSections().get(section_pos).getName();

        // An empty section color leaves just "#", which falls back to the global navigation bar
        // color.
        String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        if ( navBarColor.equals("#") ){
            navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(
                navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RelativeLayout layout = new RelativeLayout(this);
        // The pager is added first, so a side menu added later is drawn over it in the
        // RelativeLayout.
        mViewPager = new HackyViewPager(this);
        layout.addView(mViewPager);


        if( appState.getWs().getConfig().getMenuType().equals("4") ){
            Utils.getHomeAndUpIndicator(getWindow().getDecorView()).
                    setImageResource(R.drawable.sidemenu_icon);

            // Created in code only for menu type "4"; onBackPressed and onOptionsItemSelected
            // check the same type before using it.
            sideNavigationView = new SideNavigationView(this);
            sideNavigationView.setMenuItems(Utils.getMenuItems(appState));

            sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
                    Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
            sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
                    Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
                    (int) (Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1));
            sideNavigationView.setMenuClickCallback(this);

            layout.addView(sideNavigationView);
        }

        setContentView(layout);


        // Runs after setContentView so that onPostExecute can set the adapter on the pager that is
        // already attached.
        new LoadViewTask().execute();
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // Every side menu item opens its section through ModuleLauncher with CLEAR_TOP and no
        // animation, and this screen finishes.
        Intent intent = new Intent(this, ModuleLauncher.class);
        intent.putExtra("section_pos", itemId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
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
        // for every item.
        if ( item.getItemId() == android.R.id.home ){
            if( appState.getWs().getConfig().getMenuType().equals("4") ){
                sideNavigationView.toggleMenu();
            }else {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a stay in the background the app config is fetched again.
        if (appState.wasInBackground){
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with stopActivityTransitionTimer in onResume.
        appState.startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        // a feed still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPreExecute() {

            // Create a progressdialog
            progressDialog = new ProgressDialog(SwypePhotoView.this);
            // Set progressdialog message
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            // Show progressdialog
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {

            synchronized (this) {
                try {
                    // Same key as PhotoViewController, for example "section_2_cat_7", so photo_pos
                    // indexes the same list the grid showed.
                    messages = (List<Message>) oc
                            .readObject(getApplicationContext(), "section_"+section_pos+"_cat_"+cat_id);
                } catch (IOException e1) {
                    // Read failures are only logged, leaving messages null, so the feed is fetched
                    // below.
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (messages == null) {
                    // Nothing cached: load the feed and cache it
                    messages = Utils.loadFeed(feedURL);
                    try {
                        // Caches the fetched list under the shared key for the grid and for later
                        // opens.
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
            // For an empty list, or one that could not be loaded (null), finish() is called but
            // execution continues, so the adapter is still set on the closing activity.
            if (messages == null) {
                messages = new ArrayList<Message>();
            }
            if (messages.size() <= 0) {
                Toast.makeText(SwypePhotoView.this, R.string.no_items_found, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            // The adapter is created only after messages has been made non-null.
            mViewPager.setAdapter(new SamplePagerAdapter(SwypePhotoView.this, appState, section_pos));

            // Opens at the tapped photo, for example photo_pos 5 shows the sixth message.
            mViewPager.setCurrentItem(photo_pos);
            // Dismissed only after the pager has its adapter, so the dialog covers the whole load.
            progressDialog.dismiss();
        }

    }
}
