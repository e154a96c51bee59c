/*
 * Shows a Twitter feed for one configured app section as a pull-to-refresh list. onCreate reads
 * the section index and an optional query from the launching intent, builds twitterURL for either
 * a user timeline or a search, styles the screen from the app config, and then starts
 * LoadViewTask. That task shows a progress dialog and loads the tweet list from the object cache,
 * or through getTweets when the cache has nothing. getTweets gets an application-only bearer token
 * through requestBearerToken and its HTTPS helpers, then parses the JSON reply into Tweet objects.
 * Pulling the list runs GetDataTask, which refetches, rewrites the cache and refills the adapter,
 * and tapping a row opens TweetVC.
 */
package com.rallalia.mobappcreator.Twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Implements ISideNavigationCallback so that the side menu, built only when the config's menu type
 * is "4", reports taps to onSideNavigationItemClick.
 */
public class TwitterVC extends SherlockListActivity implements ISideNavigationCallback {
    private PullToRefreshListView mPullRefreshListView;
    private TweetItemAdapter mAdapter;
    MainConfig appState;
    /**
     * Stores the tweet list under a key made from the md5 of query and the section index, so each
     * query and section pair has its own entry. Both loading tasks read or write it.
     */
    private ObjectCache oc;
    /**
     * Created in LoadViewTask.onPreExecute and dismissed either when that task finishes or in
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    String progress_text;
    private Drawable iconDraw;
    private boolean searchType; //true is search, false is by username
    private String query = "@mobappcreator";
    /**
     * Built once in onCreate and read by getTweets on every fetch, so a refresh always repeats the
     * same request.
     */
    private String twitterURL;
    /**
     * Shared by both tasks, the row-click handler and the adapter. It is assigned on background
     * threads and read on the UI thread.
     */
    ArrayList<Tweet> tweets;
    int section_pos;
    /**
     * Stays null until showFlyPlayer or startFlyPlayer looks up the player view.
     */
    private FlyMediaPlayerView flmp;
    private Drawable backgroundDraw;
    /**
     * Assigned only for menu type "4". onBackPressed and onOptionsItemSelected read it only under
     * that same check.
     */
    private SideNavigationView sideNavigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Indexes appState's section list, and every later section lookup in this class uses this
        // value.
        section_pos = b.getInt("section_pos");
        String bundle_query = b.getString("twitter_query");

        appState = Utils.getAppConfig(this);

        //add app icon
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        // The config stores colours without the leading '#', so the value "FFFFFF" becomes
        // "#FFFFFF" before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);
        this.oc = new ObjectCache();

        //collect statistics
        new AsyncEventRegister(this, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();

        if (bundle_query != null) {
            query = bundle_query;
        } else { //get query from config
            query = appState.getWs().getSections().get(section_pos).getTwitter_search();
        }

        // Used when neither the intent nor the section config supplies a query.
        if (query == null) query = "@twitter";
        if (query.startsWith("@")) {     //searching by screen name
            searchType = false;
            // replace removes every '@', not only the first one, so "@nasa" becomes
            // screen_name=nasa. The count parameter comes from the section's tweets count.
            String query_param = query.replace("@", "");
            twitterURL = "https://api.twitter.com/1.1/"+
                    "statuses/user_timeline.json?screen_name=" + query_param +
                    "&count=" + appState.getWs().getSections().get(section_pos).getTweets_count();
        } else {   //do normal search
            // Any query without a leading "@" goes to the search endpoint, URL-encoded.
            searchType = true;
            // For example, "cats dogs" becomes "cats%20dogs".
            String query_param = Uri.encode(query);
            twitterURL = "https://api.twitter.com/1.1/"+
                    "search/tweets.json?q="+query_param +
                    "&count=" + appState.getWs().getSections().get(section_pos).getTweets_count()+
                    "&include_entities=1";
        }

        String title = appState.getWs().getSections().get(section_pos).getName();
        String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        // An empty section colour leaves only "#", so the app-wide navigation bar colour is used
        // instead.
        if (navBarColor.equals("#"))
            navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        if (appState.getWs().getConfig().getMenuType().equals("0")) { //app menu type is tabbar at bottom, use tabbar instead
            setContentView(R.layout.tvc_header_footer_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.tvc_header_footer); //default
            if (appState.getWs().getConfig().getMenuType().equals("4")) { //side menu
                //add icon to action bar for left menu
                ImageView hi = Utils.getHomeAndUpIndicator(getWindow().getDecorView());
                hi.setImageResource(R.drawable.sidemenu_icon);
                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The configured row height is a string. It is parsed as an int and then scaled by
                // Utils.getRelativeHeight.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) (Float.valueOf(appState.getWs().getConfig().getMenuFontSize()) * 1.0f));
                sideNavigationView.setMenuClickCallback(this);
            }
        }
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists only from API 16. Older devices take the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        //initialize player if it is not already here
        showFlyPlayer();

        Resources r = getResources();

        //add header and footer if they exist
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The header image is shown only when the section has a non-empty header. Its configured
        // height in dp is converted to pixels, so 50 dp at a display density of 2 gives 100 px.
        if (appState.getWs().getSections().get(section_pos).getHeader() != null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")) {
            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics());
            // R.drawable.pixel is shown until the remote image has loaded.
            UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);

            //link if it exists
            if (appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) { //youtube embedded code
                            String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), TwitterVC.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else { //normal weblink
                            Intent i = new Intent(TwitterVC.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }
        // The footer follows the same rules as the header, using its own image, height and link
        // fields.
        if (appState.getWs().getSections().get(section_pos).getFooter() != null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")) {
            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);

            //link if it exists
            if (appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) { //youtube embedded code
                            String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), TwitterVC.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else { //normal weblink
                            Intent i = new Intent(TwitterVC.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // Started last because its onPostExecute uses mPullRefreshListView, which must already be
        // looked up.
        LoadViewTask loadViewTask = new LoadViewTask();
        loadViewTask.execute();

    }

    /**
     * Fetches the tweets for the configured twitterURL using an application-only bearer token.
     */
    public ArrayList<Tweet> getTweets(String searchTerm, int page) {
        // This local list shadows the tweets field. The caller stores the returned list.
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();
        String bearerToken = "";
        try {
            // If the token request throws, the token stays empty and the GET goes out with the
            // header "Bearer " and no token.
            bearerToken = requestBearerToken("https://api.twitter.com/oauth2/token");
        } catch (IOException e) {
            e.printStackTrace();
        }

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(twitterURL);
        get.setHeader("Authorization", "Bearer " + bearerToken);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody = null;
        try {
            // BasicResponseHandler returns the body as a string and throws for status codes of 300
            // and above. That exception is caught here, leaving responseBody null, so the method
            // returns an empty list.
            responseBody = client.execute(get, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Releases the client's connections once the whole body has been read into a string.
        client.getConnectionManager().shutdown();
        JSONObject jsonObject = null;
        JSONArray arr = null;
        JSONParser parser = new JSONParser();

        if (responseBody != null) {
            try {
                Object obj = parser.parse(responseBody);
                // The search endpoint replies with an object, while the timeline endpoint replies
                // with an array. A reply of the other shape throws ClassCastException, which is
                // swallowed and leaves arr null.
                if (searchType) jsonObject = (JSONObject) obj;
                else arr = (JSONArray) obj;

            } catch (Exception e) {
            }

            if (searchType) {
                try {
                    // When the parse failed, jsonObject is null. The resulting exception is caught
                    // here as well, so arr stays null.
                    Object statusesObj = jsonObject.get("statuses");
                    arr = (JSONArray) statusesObj;
                } catch (Exception e) {
                }
            }

            // A reply that could not be read as a tweet array gives an empty list, not null.
            if (arr == null) return tweets;

            for (Object tweetObj : arr) {

                Object entities = ((JSONObject) tweetObj).get("entities");
                JSONArray arr_url = (JSONArray) ((JSONObject) entities).get("urls");
                String ent_url = "";
                // Only the first URL entity is kept, and ent_url is "" when the tweet has none.
                if (arr_url.size() > 0) ent_url = ((JSONObject) arr_url.get(0)).get("expanded_url").toString();
                Object user = ((JSONObject) tweetObj).get("user");
                String screenName = ((JSONObject) user).get("screen_name").toString();
                String name = ((JSONObject) user).get("name").toString();
                String text = ((JSONObject) tweetObj).get("text").toString();

                String profileImageUrl = ((JSONObject) user).get("profile_image_url").toString();
                // created_at is passed through as the raw string from the API.
                Tweet tweet = new Tweet(screenName, name, text, profileImageUrl, ent_url, ((JSONObject) tweetObj).get("created_at").toString());

                tweets.add(tweet);
            }
        }
        return tweets;
    }

    /**
     * Requests an application-only bearer token using the consumer key and secret.
     */
    public String requestBearerToken(String endPointUrl) throws IOException {
        // The key and secret are URL-encoded, joined with ':' and Base64-encoded into the value
        // for the HTTP Basic Authorization header.
        String encodedCredentials = encodeKeys("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

        HttpsURLConnection connection = null;
        try {
            connection = getHTTPSConnection("POST", endPointUrl);
            connection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // 29 is the length of the body written below: "grant_type" has 10 characters, "=" has
            // 1 and "client_credentials" has 18.
            connection.setRequestProperty("Content-Length", "29");
            connection.setUseCaches(false);
        } catch (MalformedURLException e) {
            throw new IOException("Invalid endpoint URL specified.", e);
        }
        // The form body must be written before readResponse opens the input stream, which sends
        // the request.
        writeRequest(connection, "grant_type=client_credentials");
        String twtrResponse = readResponse(connection);
        connection.disconnect();
        JSONObject obj = (JSONObject) JSONValue.parse(twtrResponse);
        String tokenType = "";
        String accessToken = "";
        if (obj != null) {

            tokenType = (String) obj.get("token_type");
            accessToken = (String) obj.get("access_token");

            // Anything other than a token_type of "bearer" with a non-null access_token gives an
            // empty string, so getTweets then sends an empty bearer token.
            if (!"bearer".equals(tokenType) || accessToken == null) {
                return "";
            }
        } else {
            // Reached when the response text does not parse to a JSON value, for example when
            // readResponse returned "" after an IOException.
            return new String();
        }
        return accessToken;
    }

    private static String encodeKeys(String consumerKey, String consumerSecret) {
        try {
            String encodedConsumerKey = URLEncoder.encode(consumerKey, "UTF-8");
            String encodedConsumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");
            String fullKey = encodedConsumerKey + ":" + encodedConsumerSecret;
            // NO_WRAP keeps line breaks out of the encoded text, so the result can go directly
            // into a header value.
            byte[] encodedBytes = Base64.encode(fullKey.getBytes(), Base64.NO_WRAP);
            return new String(encodedBytes);
        } catch (UnsupportedEncodingException e) {
            // Returns an empty credential string instead of throwing.
            return new String();
        }
    }

    private HttpsURLConnection getHTTPSConnection(String method, String endpointUrl) throws IOException {
        URL url = new URL(endpointUrl);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // setDoOutput is required for writeRequest to obtain an output stream for the POST body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        // Every connection built here carries the api.twitter.com Host header, whatever
        // endpointUrl is passed in.
        connection.setRequestProperty("Host", "api.twitter.com");
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Returns false, and does not throw, when the body cannot be written.
     */
    private static boolean writeRequest(HttpsURLConnection connection, String textBody) {
        boolean success = false;

        try {
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            wr.write(textBody);
            wr.flush();
            wr.close();
            success = true;
        } catch (IOException e) {
        }

        return success;
    }

    private static String readResponse(HttpsURLConnection connection) {
        try {
            StringBuilder str = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            while ((line = br.readLine()) != null) {
                // A line separator is appended after every line, so the returned text ends with
                // one. The JSON parser ignores this whitespace.
                str.append(line + System.getProperty("line.separator"));
            }
            br.close();
            return str.toString();
        } catch (IOException e) {
            // On any read failure it returns an empty string, and requestBearerToken treats that
            // as having no token.
            return new String();
        }
    }

    //clicking an item in the side navigation list will launch a new page at that section
    @Override
    public void onSideNavigationItemClick(int itemId) {
        //check to see if this is a RadioVC. If so, start the fly player and shown on that section
        if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) { //open up radio view
            // Choosing a radio section does not leave this screen. It records which section the
            // media player belongs to and starts playback from song 0 here.
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {  //launch specific section
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //make sure that we don't over build the activity stack
            startActivity(intent);
            // Passing 0 and 0 turns off the transition animation, so switching sections looks like
            // replacing the page.
            overridePendingTransition(0, 0);
            // Finishing this activity keeps only the newly launched section on the stack.
            finish();
        }
    }

    //turn on fly media player to play music
    public void startFlyPlayer(int curSong) {
        // The player view is looked up only on first use. Later calls reuse the same view.
        if (flmp == null)
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        flmp.initPlayer();
        // setForcePlay is set before togglePlayer, so the toggle starts playback rather than
        // pausing it.
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong); //start song
        flmp.togglePlayer();
    }

    //allows fly music player to be initialized on initial load if it is in background
    //but not already initialized. We don't want the player to start playing from the last
    //song yet.
    public void showFlyPlayer() {
        // An mpSection of -1 means no radio section has been chosen, so the player stays hidden.
        // The null check stops the player being set up twice.
        if (appState.getMpSection() != -1 && flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view); //don't autoplay when this activity starts up
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // With the side menu open, Back closes the menu instead of leaving the screen.
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) sideNavigationView.hideMenu();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
                // With the side menu, the home icon opens and closes the menu. Otherwise it
                // behaves like Back.
                sideNavigationView.toggleMenu();
            } else onBackPressed();
        }
        // Reports every item as handled, including items other than home.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the app returns from the background, the app configuration is fetched again.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        // Paired with startActivityTransitionTimer in onPause. Stopping the timer here keeps a
        // move between activities from being counted as going into the background.
        appState.stopActivityTransitionTimer();
        // The player may not have been set up in onCreate, for example if music started in another
        // activity while this one was paused; one that was is shown again.
        if (flmp == null) showFlyPlayer();
        else flmp.showMinifiedPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        // The player view is hidden while this screen is not in front, and onResume shows it
        // again.
        if (flmp != null) flmp.hidePlayer();
    }

    @Override
    protected void onDestroy() {
        // a feed still loading must not keep the dialog on this screen's window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    //override the AsyncTask and display a progress dialog while we are fetching our data
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, so the user can dismiss it while the list is still
            // loading.
            progressDialog = new ProgressDialog(TwitterVC.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }


        //load cached tweets, or fetch and cache them when there are none
        protected Void doInBackground(Void... voids) {
            // Locks on this task instance only, so it does not coordinate with GetDataTask.
            synchronized (this) {

                try {
                    // The cache entry is cast unchecked to ArrayList<Tweet>. If the read fails,
                    // the exception is logged and tweets keeps its earlier value.
                    tweets = (ArrayList<Tweet>) oc.readObject(getApplicationContext(), "id_" + Utils.md5(query) + "_section_" + section_pos);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                // With a cached list present, no network request is made at all. Only a pull to
                // refresh fetches new tweets.
                if (tweets == null) {
                    // The list fetched from twitterURL is cached at once, so the next launch with
                    // the same query and section reads it from the cache.
                    tweets = getTweets("@android", 1);
                    try {
                        oc.writeObject(getApplicationContext(), "id_" + Utils.md5(query) + "_section_" + section_pos, tweets);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Void result) {
            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The list position is one greater than the index into tweets, so a tap at
                    // position 1 reads tweets.get(0).
                    String user = tweets.get(position - 1).username;
                    String scr_name = tweets.get(position - 1).screenname;
                    String image_url = tweets.get(position - 1).image_url;
                    String text = tweets.get(position - 1).message;
                    String ent_url = tweets.get(position - 1).entity_url;
                    Bundle b = new Bundle();
                    b.putString("user", user);
                    b.putString("scr_name", scr_name);
                    b.putString("image_url", image_url);
                    b.putString("message", text);
                    b.putString("ent_url", ent_url);
                    // section_pos is passed along so that TweetVC can apply the same section's
                    // settings.
                    b.putInt("section_pos", section_pos);

                    Intent i = new Intent(TwitterVC.this, TweetVC.class);
                    i.putExtras(b);
                    startActivity(i);
                }
            });
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Do work to refresh the list here.
                    mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    // Each pull starts a new GetDataTask, which fetches the tweets again and
                    // overwrites the cache entry.
                    new GetDataTask().execute();
                }
            });

            ListView actualListView = mPullRefreshListView.getRefreshableView();
            actualListView.setDivider(null);
            // The adapter is built around the current tweets list. If both the cache read and the
            // fetch left tweets null, this adapter receives null.
            mAdapter = new TweetItemAdapter(TwitterVC.this, R.layout.twitter_row, tweets);
            actualListView.setAdapter(mAdapter);
            actualListView.setScrollingCacheEnabled(false);
            // Dismissing the dialog here, after the adapter is set, keeps it on screen for the
            // whole load.
            progressDialog.dismiss();

        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Replaces the shared list on the background thread. The adapter is refilled from it
            // only in onPostExecute.
            tweets = getTweets("@android", 1);
            try {
                // Overwrites the same cache key that LoadViewTask reads, so a later launch shows
                // the refreshed list.
                oc.writeObject(getApplicationContext(), "id_" + Utils.md5(query) + "_section_" + section_pos, tweets);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned array carries no data. onPostExecute reads the tweets field instead.
            String[] results = {"s"};
            return results;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // The adapter still holds the list it was made with: it takes the refreshed tweets,
            // which taps read, and redraws. onRefreshComplete then hides the indicator.
            mAdapter.clear();
            mAdapter.addAll(tweets);
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

}
