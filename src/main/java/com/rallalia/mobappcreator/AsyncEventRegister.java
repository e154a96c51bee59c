package com.rallalia.mobappcreator;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the view of a section ("sectionID") or of an item ("itemID") to the builder backend's
 * statistics, off the main thread, with the app's user and hash.
 */
public class AsyncEventRegister extends AsyncTask<Void, Void, Boolean> {

	private static final String EVENT_URL = "https://admin.appbuilder.example/api/v3/?m=registerEvent";

	private MainConfig appState;
	private String type;
	private String id;

	public AsyncEventRegister(Context c, String type, String id) {
		this.appState = (MainConfig) c.getApplicationContext();
		this.type = type;
		this.id = id;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A null id is sent as the text "null". A null type makes encode throw, which ends in
			// false.
			String url = EVENT_URL + "&type=" + URLEncoder.encode(type, "UTF-8")
					+ "&id=" + URLEncoder.encode(String.valueOf(id), "UTF-8")
					+ "&user=" + appState.getUserUuid() + "&hash=" + appState.getHash();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Only the status code is read. The body is ignored and the connection is closed.
			int code = connection.getResponseCode();
			connection.disconnect();
			// Any failure gives false, and the event is not sent again.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}
}
