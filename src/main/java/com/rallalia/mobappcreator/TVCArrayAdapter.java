/*
 * Binds each String[] row of a list to the row layout. The constructor reads the section's flags
 * and the app config once and turns colours, sizes, fonts and the thumbnail size into fields, and
 * getView only applies them to a new or recycled row. Views a row may lack (description,
 * thumbnail, extra box) are hidden for that row and made visible again otherwise, because a
 * recycled row keeps whatever state its last row left.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ralronia.app_29529_32071.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of a feed list (TableViewController) or of shop items (ItemsViewController). Each row is
 * {title, plain-text description, thumbnail URL, extra info, picture URL}: the extra info is the
 * age of the item, or the address and distance in a map section, and is left out when empty.
 * Colours, fonts and sizes come from the app config.
 */
public class TVCArrayAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> rows;
	private final MainConfig appState;
	/**
	 * Picks the map icon over the clock, and keeps the extra line shown even when hideDate is set.
	 */
	private final boolean isMap;
	private final boolean hideDate;
	private final int oddBackColor, evenBackColor, titleColor, descColor, extraColor, borderColor;
	private final float titleFontSize, descFontSize;
	private final Typeface titleFont, descFont, extraFont;
	private final int thumbSize;

	public TVCArrayAdapter(Context context, ArrayList<String[]> rows, int section_pos) {
		super(context, R.layout.tvc_array_adapter_row, rows);
		this.context = context;
		this.rows = rows;
		appState = Utils.getAppConfig(context);
		JSONConfig cfg = appState.getWs().getConfig();
		JSONSections section = appState.getWs().getSections().get(section_pos);

		isMap = "map".equals(section.getSubtype());
		// As in DetailActivity, a section may hide the item date; the address and distance of a
		// map section stay.
		hideDate = "1".equals(section.getHideItemDate());

		// The opacity strings are fractions from 0 to 1 scaled to an alpha byte; for example "0.5"
		// gives (int) 127.5 = 127.
		int opacity = (int) (Float.valueOf(cfg.getRowOpacity()) * 255);
		int borderOpacity = (int) (Float.valueOf(cfg.getBorderOpacity()) * 255);
		// OR-ing 0x100 forces a three-digit hex string whose first digit is then dropped, so the
		// alpha always has two digits: 127 gives 0x17f, "17f", "7f", and 0 gives "100", "00". The
		// config colour must be six hex digits to make #AARRGGBB.
		oddBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowOddColor());
		evenBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowEvenColor());
		borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + cfg.getBorderColor());
		titleColor = Color.parseColor("#" + cfg.getTitleFontColor());
		descColor = Color.parseColor("#" + cfg.getDescriptionFontColor());
		// The extra line is the description colour at 75% alpha, like the extra info in the detail.
		extraColor = Color.parseColor("#" + Integer.toHexString(0xBF | 0x100).substring(1) + cfg.getDescriptionFontColor());

		titleFontSize = Float.valueOf(cfg.getTitleFontSize());
		descFontSize = Float.valueOf(cfg.getDescriptionFontSize());
		titleFont = loadFont(context, cfg.getTitleFont());
		descFont = loadFont(context, cfg.getDescriptionFont());
		extraFont = loadFont(context, cfg.getDateFont());

		// Computed once and used as both width and height of every shown thumbnail, so thumbnails
		// are square.
		thumbSize = Utils.getRelativeWidth(appState, 60, 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.tvc_array_adapter_row, parent, false);
		}
		String[] row = rows.get(position);
		String title = row[0];
		String description = row[1];
		String thumbUrl = row[2];
		String extra = row[3];

		// Positions 0, 2 and 4 take the odd colour, being the first, third and fifth rows counted
		// from one.
		rowView.setBackgroundColor(position % 2 == 0 ? oddBackColor : evenBackColor);
		rowView.findViewById(R.id.tvc_border).setBackgroundColor(borderColor);

		TextView titleView = (TextView) rowView.findViewById(R.id.tvc_title);
		titleView.setText(title);
		titleView.setTextColor(titleColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
		titleView.setTypeface(titleFont, Typeface.BOLD);

		TextView descView = (TextView) rowView.findViewById(R.id.tvc_description);
		// A description of only whitespace counts as empty, and shown text is trimmed.
		if (description == null || description.trim().equals("")) {
			descView.setVisibility(View.GONE);
		} else {
			// Set back to VISIBLE because a recycled row may have been hidden for an earlier row
			// without a description.
			descView.setVisibility(View.VISIBLE);
			descView.setText(description.trim());
			descView.setTextColor(descColor);
			descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descFontSize);
			descView.setTypeface(descFont);
		}

		ImageView thumbView = (ImageView) rowView.findViewById(R.id.tvc_thumb);
		if (thumbUrl == null || thumbUrl.equals("")) {
			thumbView.setVisibility(View.GONE);
		} else {
			thumbView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbView.getLayoutParams();
			params.width = thumbSize;
			params.height = thumbSize;
			thumbView.setLayoutParams(params);
			UrlImageViewHelper.setUrlDrawable(thumbView, thumbUrl, R.drawable.photo_placeholder);
		}

		View extraBox = rowView.findViewById(R.id.tvc_extra_box);
		// Hidden when empty, or when dates are hidden in a section that is not a map.
		if (extra == null || extra.equals("") || (hideDate && !isMap)) {
			extraBox.setVisibility(View.GONE);
		} else {
			extraBox.setVisibility(View.VISIBLE);
			TextView extraView = (TextView) rowView.findViewById(R.id.tvc_extra);
			extraView.setText(extra);
			extraView.setTextColor(extraColor);
			// Two sp smaller than the description, so 14 gives 12.
			extraView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descFontSize - 2);
			extraView.setTypeface(extraFont);
			ImageView iconView = (ImageView) rowView.findViewById(R.id.tvc_extra_icon);
			// mutate() gives this icon its own drawable state, so the colour filter is not shared
			// with other drawables loaded from the same resource.
			Drawable icon = context.getResources().getDrawable(isMap ? R.drawable.ic_map : R.drawable.ic_clock).mutate();
			icon.setColorFilter(new PorterDuffColorFilter(extraColor, PorterDuff.Mode.MULTIPLY));
			iconView.setImageDrawable(icon);
		}
		return rowView;
	}

	/** The config's font from assets/fonts, or the system font when the app does not ship it. */
	private static Typeface loadFont(Context c, String name) {
		try {
			// A null name, a font not in assets/fonts, or a failed listing (the IOException is
			// ignored) all end at Typeface.DEFAULT.
			if (name != null && Arrays.asList(c.getAssets().list("fonts")).contains(name + ".ttf"))
				return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
		} catch (IOException e) {
		}
		return Typeface.DEFAULT;
	}
}
