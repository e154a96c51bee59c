/*
 * Fills the tweet row layout from Tweet objects held by the ArrayAdapter. Colours come from the
 * app config on each bind, and getAge turns the API's created_at into a short age through
 * Utils.getTimeAsString. The date format is built once per adapter and reused for every row.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the tweet list. The row layout (R.layout.twitter_row) holds: label = user name,
 * sublabel = "@" + screen name, description = tweet text, logo = profile picture,
 * extra_info = age of the tweet.
 */
public class TweetItemAdapter extends ArrayAdapter<Tweet> {
    private int layoutId;
    private LayoutInflater li;
    private MainConfig appState;
    private SimpleDateFormat twitterDate;

    public TweetItemAdapter(Context context, int textViewResourceId, List<Tweet> tweets) {
        super(context, textViewResourceId, tweets);
        // The resource id passed to the constructor is the row layout inflated in getView.
        this.layoutId = textViewResourceId;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appState = Utils.getAppConfig(context);
        // created_at as the API sends it, e.g. "Wed Aug 27 13:08:45 +0000 2008"
        twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        // Locale.ENGLISH matches the English day and month names whatever the device language;
        // lenient parsing rolls out-of-range fields over instead of failing.
        twitterDate.setLenient(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // No parent is passed, so the row is inflated without the list's layout params.
            v = li.inflate(layoutId, null);
        }

        // getItem reads the list passed to the constructor.
        Tweet tweet = getItem(position);

        TextView name = (TextView) v.findViewById(R.id.label);
        name.setText(tweet.username);
        name.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getTitleFontColor()));

        TextView screenName = (TextView) v.findViewById(R.id.sublabel);
        screenName.setText("@" + tweet.screenname);
        screenName.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getDescriptionFontColor()));

        TextView text = (TextView) v.findViewById(R.id.description);
        text.setText(tweet.message);
        text.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getDescriptionFontColor()));

        TextView age = (TextView) v.findViewById(R.id.extra_info);
        // Empty when created_at is missing or cannot be parsed.
        age.setText(getAge(tweet.created_at));
        age.setTextColor(Color.parseColor("#" + appState.getWs().getConfig().getDescriptionFontColor()));

        ImageView picture = (ImageView) v.findViewById(R.id.logo);
        UrlImageViewHelper.setUrlDrawable(picture, tweet.image_url, R.drawable.photo_placeholder);

        return v;
    }

    //short age of the tweet ("5m", "3h", ...), "" when created_at cannot be read
    private String getAge(String createdAt) {
        if (createdAt == null) return "";
        try {
            Date date = twitterDate.parse(createdAt);
            // Milliseconds since the tweet in whole seconds; for example 90500 ms gives 90.
            long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
            // A tweet time ahead of the device clock would give a negative age, so it is shown as
            // zero.
            if (seconds < 0) seconds = 0;
            // The cap keeps a huge age from wrapping to a negative number in the int cast.
            return Utils.getTimeAsString(getContext(), (int) Math.min(seconds, Integer.MAX_VALUE), false);
        } catch (ParseException e) {
            return "";
        }
    }
}
