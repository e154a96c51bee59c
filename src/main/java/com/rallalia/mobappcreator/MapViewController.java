/*
 * The screen puts each place's position into a single static-map request and lists every place
 * beneath the image. onCreate gathers the four lists through list() and reads entries through
 * get(). It turns each entry into a map position with location() and gives each marker a letter.
 * The labels array connects the map to the list: its entries become the first column of the rows
 * that PlaceAdapter draws. onPause and onResume share the application's transition timer, so a
 * return from the background reloads the config.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ralronia.app_29529_32071.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Shows places on one static map image, a lettered marker per place, with the list of the places
 * (letter, title, address) below. The places come as the parallel string lists map_data_lat,
 * map_data_lng, map_data_address and map_data_title (entry n of each is place n); "title" is the
 * screen title and the optional section_pos picks the navigation bar colour.
 */
public class MapViewController extends SherlockActivity {
	private static final String STATIC_MAP_URL = "http://maps.googleapis.com/maps/api/staticmap";
	/** Largest side the static map service renders. */
	private static final int MAX_MAP_SIZE = 640;

	private MainConfig appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = Utils.getAppConfig(this);
		Bundle b = getIntent().getExtras();

		ArrayList<String> lats = list(b, "map_data_lat");
		ArrayList<String> lngs = list(b, "map_data_lng");
		ArrayList<String> addresses = list(b, "map_data_address");
		ArrayList<String> titles = list(b, "map_data_title");
		// The place count is the length of the longest list, and a shorter list gives null for its
		// missing entries; with 3 latitudes and 2 titles there are 3 places, and the third title
		// shows as "".
		int places = Math.max(Math.max(lats.size(), lngs.size()), Math.max(addresses.size(), titles.size()));

		// A missing section_pos leaves just "#", and a section without a colour gives "#null"
		// through string concatenation; in both cases the config's own bar colour is used instead.
		String navBarColor = "#";
		if (b.containsKey("section_pos"))
			navBarColor += appState.getWs().getSections().get(b.getInt("section_pos")).getNavigationBarColor();
		if (navBarColor.equals("#") || navBarColor.equals("#null"))
			navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		String title = b.getString("title");
		if (title != null && !title.equals(""))
			getSupportActionBar().setTitle(title);
		else
			getSupportActionBar().setTitle(R.string.map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		getSupportActionBar().setLogo(iconDraw);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor())));

		setContentView(R.layout.map_view_controller);

		// One marker per place that has a position (lat/lng, or else its address), labelled A, B,
		// C, ... in list order; the labels are repeated in the list rows.
		int width = Math.min(appState.getDisplayWidth(), MAX_MAP_SIZE);
		// Both sides come from the display width alone, at a 4:3 ratio, and each is capped at 640;
		// a 480 px wide screen asks for 480x360, and a 1080 px one for 640x640, because 810 is
		// capped.
		int height = Math.min(appState.getDisplayWidth() * 3 / 4, MAX_MAP_SIZE);
		StringBuilder url = new StringBuilder(STATIC_MAP_URL);
		url.append("?size=").append(width).append("x").append(height).append("&maptype=roadmap");
		String[] labels = new String[places];
		int markers = 0;
		for (int i = 0; i < places; i++) {
			String location = location(get(lats, i), get(lngs, i), get(addresses, i));
			labels[i] = "";
			if (location == null)
				continue;
			// Only the first 26 markers get the letters A to Z; markers after that are drawn
			// without a label and show "" in their rows.
			String label = markers < 26 ? String.valueOf((char) ('A' + markers)) : "";
			labels[i] = label;
			// "%7C" is the URL-encoded "|" that separates the style, the label and the position
			// inside one markers parameter.
			url.append("&markers=color:red%7C");
			if (!label.equals(""))
				url.append("label:").append(label).append("%7C");
			url.append(location);
			markers++;
		}
		// With a single marker the service would zoom in as far as it can.
		if (markers == 1)
			url.append("&zoom=15");
		url.append("&sensor=false");

		ImageView mapImage = (ImageView) findViewById(R.id.map_view_image);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapImage.getLayoutParams();
		// The image is stretched to the full display width while keeping the requested aspect
		// ratio: 480x360 on a 480 px screen stays 360 high, and 640x640 on a 1080 px screen
		// becomes 1080 high.
		params.height = appState.getDisplayWidth() * height / width;
		mapImage.setLayoutParams(params);
		// With no mappable place no request is made and only the placeholder is shown.
		if (markers > 0)
			UrlImageViewHelper.setUrlDrawable(mapImage, url.toString(), R.drawable.photo_placeholder);
		else
			mapImage.setImageResource(R.drawable.photo_placeholder);

		ArrayList<String[]> rows = new ArrayList<String[]>(places);
		for (int i = 0; i < places; i++) {
			// Places without a position still get a row, with an empty label.
			String[] row = { labels[i], nonNull(get(titles, i)), nonNull(get(addresses, i)) };
			rows.add(row);
		}
		ListView placesList = (ListView) findViewById(R.id.map_view_places);
		placesList.setAdapter(new PlaceAdapter(this, rows));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like back, and every item counts as handled.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasInBackground is set only when no screen resumed within the transition time after the
		// last pause, so the config is reloaded only after a real return from the background; the
		// flag must be read before stopActivityTransitionTimer clears it.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// If the next screen resumes within the transition time, its stopActivityTransitionTimer
		// call cancels this timer.
		appState.startActivityTransitionTimer();
	}

	private static ArrayList<String> list(Bundle b, String key) {
		ArrayList<String> l = b.getStringArrayList(key);
		// A missing extra counts as an empty list, so a bundle without places gives zero places, a
		// placeholder image and an empty list.
		return l != null ? l : new ArrayList<String>();
	}

	private static String get(ArrayList<String> l, int i) {
		// An index past the end gives null instead of throwing, which lets the lists have
		// different lengths.
		return i < l.size() ? l.get(i) : null;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** "lat,lng" when both are given, else the URL-encoded address, else null. */
	private static String location(String lat, String lng, String address) {
		// Coordinates win only when both are non-blank; a place with just one of them falls back
		// to its address, and " 48.1 " with "11.5" becomes "48.1,11.5".
		if (lat != null && lng != null && !lat.trim().equals("") && !lng.trim().equals(""))
			return lat.trim() + "," + lng.trim();
		if (address != null && !address.trim().equals("")) {
			try {
				// The address is URL-encoded so that it fits into the query, and spaces become
				// "+".
				return URLEncoder.encode(address.trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		// A null here means no marker and an empty label for this place.
		return null;
	}

	/** Rows of {marker label, title, address}. */
	private class PlaceAdapter extends ArrayAdapter<String[]> {
		private final ArrayList<String[]> rows;
		private final int oddBackColor, evenBackColor, titleColor, descColor, borderColor;

		PlaceAdapter(Context context, ArrayList<String[]> rows) {
			super(context, R.layout.map_view_controller_row, rows);
			this.rows = rows;
			JSONConfig cfg = appState.getWs().getConfig();
			// The opacity is a fraction from 0 to 1 scaled to an alpha byte, so "0.5" gives 127
			// after truncation.
			int opacity = (int) (Float.valueOf(cfg.getRowOpacity()) * 255);
			int borderOpacity = (int) (Float.valueOf(cfg.getBorderOpacity()) * 255);
			// OR-ing with 0x100 and dropping the first hex digit gives exactly two alpha digits:
			// 127 gives "17f" and then "7f", and 0 gives "100" and then "00", which makes
			// "#AARRGGBB".
			oddBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowOddColor());
			evenBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowEvenColor());
			borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + cfg.getBorderColor());
			titleColor = Color.parseColor("#" + cfg.getTitleFontColor());
			descColor = Color.parseColor("#" + cfg.getDescriptionFontColor());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null)
				rowView = LayoutInflater.from(getContext()).inflate(R.layout.map_view_controller_row, parent, false);
			String[] row = rows.get(position);
			// Position 0 is the first row and gets the odd colour, so the rows are counted from
			// one.
			rowView.setBackgroundColor(position % 2 == 0 ? oddBackColor : evenBackColor);
			rowView.findViewById(R.id.map_view_row_border).setBackgroundColor(borderColor);

			TextView labelView = (TextView) rowView.findViewById(R.id.map_view_row_label);
			labelView.setText(row[0]);
			// The letter is drawn in red, the same colour as the markers it refers to.
			labelView.setTextColor(Color.RED);
			TextView titleView = (TextView) rowView.findViewById(R.id.map_view_row_title);
			titleView.setText(row[1]);
			titleView.setTextColor(titleColor);
			TextView addressView = (TextView) rowView.findViewById(R.id.map_view_row_address);
			addressView.setText(row[2]);
			addressView.setTextColor(descColor);
			// Places without an address show only their label and title.
			addressView.setVisibility(row[2].equals("") ? View.GONE : View.VISIBLE);
			return rowView;
		}
	}
}
