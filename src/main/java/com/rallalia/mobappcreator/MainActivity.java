package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.HelperClasses.DeviceIdentify;
import com.ralronia.app_29529_32071.R;

/**
 * The launcher: keeps the display size, the device's user and hash and its last known location,
 * loads the config (from the backend on the first start, from the preferences later) and opens the
 * main menu of its menu type. Tab and side-menu apps open their first section, which carries the menu.
 */
public class MainActivity extends Activity {

	private MainConfig appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = (MainConfig) getApplicationContext();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		SharedPreferences prefs = getSharedPreferences("mobappcreator_store", 0);
		// The display size is stored in the preferences as well as in the application object.
		prefs.edit().putInt("displayWidth", dm.widthPixels).putInt("displayHeight", dm.heightPixels).commit();
		appState.setDisplayWidth(dm.widthPixels);
		appState.setDisplayHeight(dm.heightPixels);
		appState.setDeviceInfo(Build.MANUFACTURER + "." + Build.MODEL);
		appState.setOsVersion(Build.VERSION.RELEASE);
		DeviceIdentify di = new DeviceIdentify(this);
		appState.setUser(di.getDeviceUuid().toString());
		// The hash is derived from the same device UUID as the user, prefixed with "HASH ".
		appState.setHash(Utils.md5("HASH " + di.getDeviceUuid().toString()));
		// This runs while appState is still the application object cast at the start of onCreate.
		keepLastKnownLocation();

		appState = Utils.getAppConfig(this);
		// The menu opens directly only when the config and sections are all present; otherwise the
		// first-load screen waits for the backend.
		if (appState.getWs() != null && appState.getWs().getConfig() != null && appState.getWs().getSections() != null) {
			openMenu();
		} else {
			setContentView(R.layout.main_activity);
			new FirstLoadTask().execute();
		}
	}

	/** The device's last known location, the most accurate of the enabled providers', for the feed requests. */
	private void keepLastKnownLocation() {
		// Without the fine location permission, lat and lng keep their previous values (0 on a
		// first start).
		if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			// A smaller accuracy value means a smaller error radius, so the most precise fix wins.
			if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) {
				best = l;
			}
		}
		if (best != null) {
			appState.setLat(best.getLatitude());
			appState.setLng(best.getLongitude());
		}
	}

	private void openMenu() {
		String menuType = appState.getWs().getConfig().getMenuType();
		Intent intent;
		// Types "0" (tab) and "4" (side menu) have no menu screen of their own. They open section
		// 0, which carries the menu.
		if (menuType.equals("0") || menuType.equals("4")) {
			intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", 0);
		} else if (Integer.parseInt(menuType) >= 8 && Integer.parseInt(menuType) <= 19) {
			intent = new Intent(this, GridMenuActivity.class);
		} else {
			intent = new Intent(this, ListMenu.class);
		}
		startActivity(intent);
		// Finishing here keeps Back from returning to the launcher.
		finish();
	}

	private class FirstLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The config download runs off the main thread.
			return AsyncConfRetrieve.retrieveConfig(MainActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			if (loaded) {
				openMenu();
			} else {
				// On failure, the progress marker is hidden and a message is shown. Nothing
				// retries.
				findViewById(R.id.marker_progress).setVisibility(View.GONE);
				((TextView) findViewById(R.id.description)).setText(R.string.could_not_obtain_data);
			}
		}
	}
}
