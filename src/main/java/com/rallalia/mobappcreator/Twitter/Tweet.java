package com.rallalia.mobappcreator.Twitter;

import java.io.Serializable;

/**
 * One tweet as TwitterVC reads it from the Twitter API (user timeline or search). Lists of tweets
 * are kept by ObjectCache, so the class is Serializable.
 */
public class Tweet implements Serializable {
    /**
     * Kept fixed so cached lists stay readable. Changing it makes previously cached lists fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String screenname;   //user.screen_name, without "@"
    public String username;     //user.name
    public String message;      //text
    public String image_url;    //user.profile_image_url
    public String entity_url;   //first entities.urls[].expanded_url, "" when the tweet has none
    public String created_at;   //as the API gives it, e.g. "Wed Aug 27 13:08:45 +0000 2008"

    public Tweet(String screenname, String username, String message, String image_url, String entity_url, String created_at) {
        this.screenname = screenname;
        this.username = username;
        this.message = message;
        this.image_url = image_url;
        this.entity_url = entity_url;
        this.created_at = created_at;
    }
}
