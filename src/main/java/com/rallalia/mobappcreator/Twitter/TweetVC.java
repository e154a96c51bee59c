/*
 * Shows one tweet from the intent extras. The action bar takes the app icon and the section's
 * colour and name, the text shows the message with each URL coloured and underlined, and one link
 * is picked as the target of the whole text. onPause and onResume pair the app's transition timer
 * with the config reload done when the app comes back from the background.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.regex.Matcher;

/**
 * One tweet, opened from TwitterVC with the extras user, scr_name, image_url, message, ent_url
 * and section_pos. The links in the text are shown as links; tapping the text opens the tweet's
 * link (its expanded URL entity, else the first URL in the text) in the in-app browser.
 */
public class TweetVC extends SherlockActivity {
    private MainConfig appState;
    private int section_pos;
    private String link;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Indexes getSections() for the bar colour and the title.
        section_pos = b.getInt("section_pos");
        String user = b.getString("user");
        String scr_name = b.getString("scr_name");
        String image_url = b.getString("image_url");
        String message = b.getString("message");
        String ent_url = b.getString("ent_url");

        appState = Utils.getAppConfig(this);

        Drawable iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor())));
        getSupportActionBar().setLogo(iconDraw);

        // A section with an empty colour yields just "#", which falls back to the app's colour.
        String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        if (navBarColor.equals("#"))
            navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(appState.getWs().getSections().get(section_pos).getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.tweet_view);

        TextView nameTv = (TextView) findViewById(R.id.title);
        nameTv.setText(user);
        nameTv.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getTitleFontColor()));

        TextView screenNameTv = (TextView) findViewById(R.id.sublabel);
        screenNameTv.setText("@" + scr_name);
        screenNameTv.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getDescriptionFontColor()));

        ImageView picture = (ImageView) findViewById(R.id.picture);
        UrlImageViewHelper.setUrlDrawable(picture, image_url, R.drawable.photo_placeholder);

        // A missing message becomes empty so the matcher and spans always have a string.
        if (message == null) message = "";
        int linkColor = Color.parseColor("#" + appState.getWs().getConfig().getLinkFontColor());
        SpannableString text = new SpannableString(message);
        // Patterns.WEB_URL also matches addresses that have no scheme.
        Matcher m = Patterns.WEB_URL.matcher(message);
        String firstUrl = null;
        while (m.find()) {
            // Every match is styled, but only the first is kept as the fallback target.
            if (firstUrl == null) firstUrl = m.group();
            // Both spans cover exactly the match; EXCLUSIVE_EXCLUSIVE keeps them from growing when
            // text is inserted at their edges.
            text.setSpan(new ForegroundColorSpan(linkColor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new UnderlineSpan(), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The API's expanded URL is the real target of the (shortened) link in the text.
        link = (ent_url != null && !ent_url.equals("")) ? ent_url : firstUrl;
        if (link != null && !link.startsWith("http://") && !link.startsWith("https://"))
            link = "http://" + link;

        TextView textTv = (TextView) findViewById(R.id.description);
        textTv.setText(text);
        textTv.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getDescriptionFontColor()));
        // With no link no listener is set, so tapping the text does nothing.
        if (link != null) {
            textTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(TweetVC.this, WebBrowserView.class);
                    Bundle bundle = new Bundle();
                    // WebBrowserView reads its address from the html_url extra.
                    bundle.putString("html_url", link);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as back; every item is reported as handled by returning true.
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wasInBackground is read before the timer is stopped; when it is set, AsyncConfRetrieve
        // reloads the config for this screen.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer runs from here until an onResume stops it, as the one above does.
        appState.startActivityTransitionTimer();
    }
}
