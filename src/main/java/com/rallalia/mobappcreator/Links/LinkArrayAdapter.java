/*
 * Turns the links module's rows into list items styled from the app config. The constructor reads
 * colours, opacities, font sizes and fonts from JSONConfig once and keeps them in fields, so
 * getView only applies them to each new or recycled row. Because of this, a missing or malformed
 * config value fails when the adapter is built rather than while the list scrolls. getView shows
 * the title, the short target that linkTarget cuts from the link text, and the icon, which
 * UrlImageViewHelper loads.
 */
package com.rallalia.mobappcreator.Links;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of the links module (LinksModule). Each row is {title, link text, icon URL}; the link text
 * is one of "sms:NUMBER&TEXT", "mailto:ADDRESS&SUBJECT&BODY", "tel:NUMBER" or "web:URL", and the
 * row shows its target (number, address or URL) under the title.
 */
public class LinkArrayAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> rows;
	private final MainConfig appState;
	private final int oddBackColor, evenBackColor, titleColor, descColor, borderColor;
	private final float titleFontSize, descFontSize;
	private final Typeface titleFont, descFont;
	private final int iconSize;

	public LinkArrayAdapter(Context context, ArrayList<String[]> rows) {
		super(context, R.layout.link_array_adapter_row, rows);
		this.context = context;
		this.rows = rows;
		appState = Utils.getAppConfig(context);
		JSONConfig cfg = appState.getWs().getConfig();

		int opacity = (int) (Float.valueOf(cfg.getRowOpacity()) * 255);
		int borderOpacity = (int) (Float.valueOf(cfg.getBorderOpacity()) * 255);
		// Builds two alpha hex digits: opacity 0.8 gives 204, 204 | 0x100 is 0x1cc, its hex is
		// "1cc", and substring(1) leaves "cc", so "#cc" plus RRGGBB parses as an eight-digit
		// colour. The 0x100 bit keeps the leading zero: opacity 0 gives "100" and then "00".
		oddBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowOddColor());
		evenBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowEvenColor());
		borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + cfg.getBorderColor());
		titleColor = Color.parseColor("#" + cfg.getTitleFontColor());
		descColor = Color.parseColor("#" + cfg.getDescriptionFontColor());
		titleFontSize = Float.valueOf(cfg.getTitleFontSize());
		descFontSize = Float.valueOf(cfg.getDescriptionFontSize());
		titleFont = loadFont(context, cfg.getTitleFont());
		descFont = loadFont(context, cfg.getDescriptionFont());

		iconSize = Utils.getRelativeWidth(appState, 40, 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.link_array_adapter_row, parent, false);
		}
		String[] row = rows.get(position);

		// Even positions take the odd colour because position 0 is the first row, counted as row
		// 1.
		rowView.setBackgroundColor(position % 2 == 0 ? oddBackColor : evenBackColor);
		rowView.findViewById(R.id.link_row_border).setBackgroundColor(borderColor);

		TextView titleView = (TextView) rowView.findViewById(R.id.link_row_title);
		titleView.setText(row[0]);
		titleView.setTextColor(titleColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
		titleView.setTypeface(titleFont, Typeface.BOLD);

		TextView targetView = (TextView) rowView.findViewById(R.id.link_row_target);
		String target = linkTarget(row[1]);
		// Both branches set visibility because a recycled row may still be hidden from an earlier
		// item.
		if (target.equals("")) {
			targetView.setVisibility(View.GONE);
		} else {
			targetView.setVisibility(View.VISIBLE);
			targetView.setText(target);
			targetView.setTextColor(descColor);
			targetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descFontSize);
			targetView.setTypeface(descFont);
		}

		ImageView iconView = (ImageView) rowView.findViewById(R.id.link_row_icon);
		String iconUrl = row[2];
		if (iconUrl == null || iconUrl.equals("")) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.VISIBLE);
			// The cast needs the icon's parent in the row layout to be a LinearLayout; the size
			// was fixed once in the constructor.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
			params.width = iconSize;
			params.height = iconSize;
			iconView.setLayoutParams(params);
			UrlImageViewHelper.setUrlDrawable(iconView, iconUrl, R.drawable.photo_placeholder);
		}

		ImageView arrowView = (ImageView) rowView.findViewById(R.id.link_row_arrow);
		// MULTIPLY tints the arrow image with the title colour.
		arrowView.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.MULTIPLY));
		return rowView;
	}

	/**
	 * The part of a link text a user recognises: the number of "sms:" and "tel:", the address of
	 * "mailto:", the URL of "web:"; other text is shown as it is.
	 */
	private static String linkTarget(String link) {
		// Null gives "", which getView hides; an empty link, or one like "sms:&Hi", also ends up
		// as "".
		if (link == null)
			return "";
		link = link.trim();
		String[] prefixes = { "sms:", "mailto:", "tel:", "web:" };
		for (String prefix : prefixes) {
			if (link.startsWith(prefix)) {
				String rest = link.substring(prefix.length());
				if (prefix.equals("web:"))
					return rest;
				int amp = rest.indexOf('&');
				return amp >= 0 ? rest.substring(0, amp) : rest;
			}
		}
		return link;
	}

	/** The config's font from assets/fonts, or the system font when the app does not ship it. */
	private static Typeface loadFont(Context c, String name) {
		try {
			// Lists assets/fonts to check for NAME.ttf first, because createFromAsset throws on a
			// missing file; an IOException from the listing also falls back to the default font.
			if (name != null && Arrays.asList(c.getAssets().list("fonts")).contains(name + ".ttf"))
				return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
		} catch (IOException e) {
		}
		return Typeface.DEFAULT;
	}
}
