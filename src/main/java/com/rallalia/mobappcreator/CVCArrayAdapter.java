/*
 * Builds the rows of a category list from name and picture URL pairs, styled from the app config.
 * The constructor turns the config into colors, a font and pixel sizes once. getView then applies
 * them to each row it creates or recycles, so a config change reaches the rows only through a new
 * adapter. Background and border colors take their alpha from the config's opacity values.
 */
package com.rallalia.mobappcreator;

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
import com.ralronia.app_29529_32071.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of a category list (CategoryViewController, the shop's CatsViewController). Each row is
 * {name, picture URL}; an empty URL shows the name alone. With the category style "image" the
 * picture fills the width of the row above the name; any other style shows it as a thumbnail
 * beside the name. Every row ends in the arrow that leads on, unless hideArrow.
 */
public class CVCArrayAdapter extends ArrayAdapter<String[]> {
	/** Category style with the picture across the whole row. */
	private static final String STYLE_IMAGE = "image";

	private final Context context;
	private final ArrayList<String[]> rows;
	private final boolean hideArrow;
	private final boolean imageStyle;
	private final MainConfig appState;
	private final int oddBackColor, evenBackColor, titleColor, borderColor;
	private final float titleFontSize;
	private final Typeface titleFont;
	private final int thumbSize, bannerHeight;

	public CVCArrayAdapter(Context context, ArrayList<String[]> rows, boolean hideArrow, String categoryStyle) {
		super(context, R.layout.cvc_array_adapter_row, rows);
		this.context = context;
		this.rows = rows;
		this.hideArrow = hideArrow;
		imageStyle = STYLE_IMAGE.equals(categoryStyle);
		appState = Utils.getAppConfig(context);
		JSONConfig cfg = appState.getWs().getConfig();

		// Opacity strings are fractions scaled to 0 to 255, so "0.5" gives 127. OR-ing 0x100 and
		// dropping the first hex digit pads to two digits: 127 becomes "17f" then "7f", and 10
		// becomes "10a" then "0a". That makes "#7f" plus a six-digit color a valid #AARRGGBB for
		// Color.parseColor, which throws IllegalArgumentException on any other shape.
		int opacity = (int) (Float.valueOf(cfg.getRowOpacity()) * 255);
		int borderOpacity = (int) (Float.valueOf(cfg.getBorderOpacity()) * 255);
		oddBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowOddColor());
		evenBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowEvenColor());
		borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + cfg.getBorderColor());
		// No alpha is added here, so the config value has to be a full RRGGBB or AARRGGBB hex
		// string on its own.
		titleColor = Color.parseColor("#" + cfg.getTitleFontColor());
		titleFontSize = Float.valueOf(cfg.getTitleFontSize());
		titleFont = loadFont(context, cfg.getTitleFont());

		// Both sizes are computed once here through Utils from 40 and 120 units; getView only
		// copies them into the layout params.
		thumbSize = Utils.getRelativeWidth(appState, 40, 1);
		bannerHeight = Utils.getRelativeHeight(appState, 120, 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cvc_array_adapter_row, parent, false);
		}
		String[] row = rows.get(position);
		String title = row[0];
		// A row holding only a name, or an empty URL, counts as having no picture.
		String imageUrl = row.length > 1 ? row[1] : null;
		boolean hasImage = imageUrl != null && !imageUrl.equals("");

		// Positions count from 0, so the first row (position 0) takes the odd color, the second
		// the even one, and so on alternately.
		rowView.setBackgroundColor(position % 2 == 0 ? oddBackColor : evenBackColor);
		rowView.findViewById(R.id.cvc_border).setBackgroundColor(borderColor);

		TextView titleView = (TextView) rowView.findViewById(R.id.cvc_title);
		titleView.setText(title);
		titleView.setTextColor(titleColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
		titleView.setTypeface(titleFont);

		ImageView bannerView = (ImageView) rowView.findViewById(R.id.cvc_banner);
		ImageView thumbView = (ImageView) rowView.findViewById(R.id.cvc_thumb);
		// Both image views are hidden first because convertView may be a recycled row that showed
		// a banner or thumbnail; without this reset a row with no picture would keep the old one.
		bannerView.setVisibility(View.GONE);
		thumbView.setVisibility(View.GONE);
		if (hasImage && imageStyle) {
			bannerView.setVisibility(View.VISIBLE);
			// The cast requires the banner and thumbnail to sit in a LinearLayout in the row
			// layout; any other parent would throw ClassCastException.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
			params.height = bannerHeight;
			bannerView.setLayoutParams(params);
			UrlImageViewHelper.setUrlDrawable(bannerView, imageUrl, R.drawable.photo_placeholder);
		} else if (hasImage) {
			thumbView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbView.getLayoutParams();
			params.width = thumbSize;
			params.height = thumbSize;
			thumbView.setLayoutParams(params);
			UrlImageViewHelper.setUrlDrawable(thumbView, imageUrl, R.drawable.photo_placeholder);
		}

		ImageView arrowView = (ImageView) rowView.findViewById(R.id.cvc_arrow);
		if (hideArrow) {
			arrowView.setVisibility(View.GONE);
		} else {
			arrowView.setVisibility(View.VISIBLE);
			// MULTIPLY tints the arrow with the title color so it matches the row's text.
			arrowView.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.MULTIPLY));
		}
		return rowView;
	}

	/** The config's font from assets/fonts, or the system font when the app does not ship it. */
	private static Typeface loadFont(Context c, String name) {
		try {
			// The file is matched by exact name, so the config value is the font's file name
			// without ".ttf", with the same case.
			if (name != null && Arrays.asList(c.getAssets().list("fonts")).contains(name + ".ttf"))
				return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
		} catch (IOException e) {
		}
		return Typeface.DEFAULT;
	}
}
