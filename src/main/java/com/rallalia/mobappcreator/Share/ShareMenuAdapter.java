/*
 * Adapter that turns pairs of {title, drawable resource id as a decimal string} into white list
 * rows. Each row shows the localized "search friends in" text plus the title, the configured menu
 * font and the icon. The description and check mark views are hidden.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.ralronia.app_29529_32071.R;
import com.makeramen.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareMenuAdapter extends BaseAdapter {
	Context mContext;
	private ArrayList<String[]> data;
	LayoutInflater li;
	private String fontFace;
	MainConfig appState;
	
	/**
	 * If fonts/<menu font>.ttf is not among the assets, Verdana is used instead. If listing the
	 * assets throws, the configured name is kept.
	 */
	public ShareMenuAdapter(Context c,MainConfig appState,ArrayList<String[]> data) {
		mContext = c;
		
		this.data = data;
		li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fontFace = appState.getWs().getConfig().getMenuFont();
		
		try {
			if(!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace+".ttf")) {
				fontFace = "Verdana";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Rows carry no item object; clicks are resolved by list position in the screen that owns the
	 * list.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A new row is inflated and a typeface created from assets on every call; convertView is not
	 * reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		View v = null;
		
		v = li.inflate(R.layout.share_module_row, null);
		
		//Background
		v.setBackgroundColor(Color.WHITE);
		
		//Title
		TextView tv = (TextView)v.findViewById(R.id.label);
		tv.setText(mContext.getResources().getString(R.string.search_friends_in)+" "+data.get(position)[0]);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(14);
		tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFace + ".ttf"));

		//Description
		TextView descTextView = (TextView)v.findViewById(R.id.description);
		descTextView.setVisibility(View.GONE);
		
		//Check mark
		ImageView ivCheckBox = (ImageView)v.findViewById(R.id.checkBox);
		ivCheckBox.setVisibility(View.GONE);

		//Icon
		RoundedImageView iv = (RoundedImageView)v.findViewById(R.id.logo);
		iv.setPadding(10, 10, 10, 10);
		// The icon is stored as a string, so it is parsed back to an int resource id, e.g.
		// String.valueOf(R.drawable.facebook_icon).
		iv.setImageResource(Integer.parseInt(data.get(position)[1]));
		
		return v;
	}
}
