package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads the app's config from the builder backend again (after a return from the background):
 * the files are downloaded under temporary names and renamed into place, the config is stored
 * for the next start, and the screen that asked for it is rebuilt with it.
 */
public class AsyncConfRetrieve extends AsyncTask<Void, Void, Boolean> {

	private static final String CONFIG_URL = "https://admin.appbuilder.example/api/v3/?m=getConfig";

	private Activity activity;

	public AsyncConfRetrieve(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return retrieveConfig(activity);
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		// Only a config that was loaded and stored rebuilds the screen. A finishing activity is
		// left alone.
		if (loaded && !activity.isFinishing()) {
			activity.recreate();
		}
	}

	/**
	 * Asks the backend for the config of this app (its ids are the last two parts of the package
	 * name), downloads its images and keeps it in the preferences that Utils.getAppConfig reads.
	 * Returns false when no valid config came back; the stored one then stays.
	 */
	public static boolean retrieveConfig(Context c) {
		MainConfig appState = (MainConfig) c.getApplicationContext();
		// The last two "_" parts of the package name are the app and user ids. A package ending in
		// "_12_34" sends appID 12 and userID 34. With fewer parts the index throws, which the
		// catch below turns into false.
		String[] ids = c.getPackageName().split("_");
		try {
			String url = CONFIG_URL + "&appID=" + ids[ids.length - 2] + "&userID=" + ids[ids.length - 1]
					+ "&user=" + appState.getUserUuid() + "&hash=" + appState.getHash()
					+ "&device=" + URLEncoder.encode(String.valueOf(appState.getDeviceInfo()), "UTF-8")
					+ "&os=" + URLEncoder.encode(String.valueOf(appState.getOsVersion()), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// At most 5 s to connect and 10 s to read. A timeout ends in the catch below, so the
			// stored config stays.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			is.close();
			String json = os.toString("UTF-8");

			WSResponse ws = new Gson().fromJson(json, WSResponse.class);
			if (ws == null || ws.getConfig() == null || ws.getSections() == null) {
				return false;
			}
			ws.setSections(ws.getSections());
			// Files are fetched and put in place before the config is stored, so a failure in
			// either step leaves the old config stored.
			Utils.downloadAppFiles(c, appState, ws);
			Utils.renameDownloadedFiles(c, appState, ws);

			SharedPreferences prefs = c.getSharedPreferences("mobappcreator_store", 0);
			// The raw response is saved only once everything before it has succeeded. commit
			// writes synchronously, which is fine here off the main thread.
			prefs.edit().putString("appConfig", json).commit();
			appState.setWs(ws);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
